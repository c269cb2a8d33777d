/*
 * Base class for writers that stream a report into one file. Subclasses supply string encoding,
 * styled-text formatting, image output and the section renderer class, while this class routes
 * each value by its type and starts and ends sections. The stream is opened only when a file name
 * is given; with none, every write is skipped and the position reads as 0. Calls must pair
 * startSection with endSection, because the active renderer lives in one field between them, and
 * close comes last.
 */
package com.mirivia.printing;

import com.mirivia.printing.Arrange.Font;
import com.mirivia.utils.ImgWriter.Format;
import com.mirivia.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.ResourceBundle;

public abstract class ReportWriter {

  static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
  /**
   * String.getBytes replaces characters this charset cannot hold with its replacement byte, so
   * such text does not survive write(String).
   */
  static final Charset charset = Charset.forName("ISO-8859-15");
  FileOutputStream stream = null;
  abstract String encodeString(String s);
  abstract String formatStyled(StyledText txt, boolean isBody);
  abstract Class<? extends SectionRenderer> getTableClass();
  abstract void writeItem(Object val, double offset, int startPos) throws IOException;
  abstract void writeImageFormat(BufferedImage img, Format fmt, int quality) throws IOException;
  final void writeImagePng(BufferedImage img) throws IOException { writeImageFormat(img, Format.PNG, -1); }

  final class ColumnLayout {
    ColumnLayout(Xsection sect, List<Integer> r) {
      int restWidth = 0;
      // The imageable width times scale is split evenly over the columns, less half the total
      // column spacing: scale 1, width 468, 3 columns and spCol 10 give 156 - 10 = 146.
      colWidth = scale * printConfig.pageFormat.getImageableWidth() / sect.nCols - sect.spCol * (sect.nCols - 1) / 2;
      if (r != null) {
        startPos = -1;
        // Sums the widths of the cells that exist in the row; startPos ends at the position of the
        // last non-null cell, or stays -1 if there is none.
        for (int i = 0; i < r.size(); i++) {
          Cell cell = sect.cellAt(r, i);
          if (cell != null) {
            restWidth += cell.m_width;
            startPos = cell.m_pos;
          }
        }
        // Section width counts in steps of 20 percent: with width 4 and colWidth 146, wx is 0.8,
        // the offset is 14.6, and 8 width units get 14.6 each.
        double wx = (sect.width * 20 / 100.D);
        offset = colWidth * (1.D - wx) / 2.D;
        width = colWidth * wx / restWidth;
      }
    }

    final void shiftOffset(int cel) {
      offset += cel * width;
    }

    double colWidth;
    double offset;
    double width;
    int startPos = -1;
  }

  /**
   * Converts 96 dpi pixels to 72 dpi points, truncating: 100 px gives 75.
   */
  final static int pixelsToPoints(int px) {
    return (int)(px * 72.F / 96.F);
  }

  Font font = Font.normal;
  void setFont(Font font) throws IOException {
    this.font = font;
  }

  final String getName() {
    // Null when the writer was built without a file name.
    return (name != null ? name + "." + ext : null);
  }

  final void write(byte[] bytes) throws IOException {
    if (stream == null)
      return;
    stream.write(bytes);
  }

  void write(String str) throws IOException {
    if (stream == null)
      return;
    stream.write(str.getBytes(charset));
  }

  final long getPosition() throws IOException {
    return stream == null ? 0 : stream.getChannel().position();
  }

  /**
   * StyledText and images go to the subclass hooks, and a PageBreak becomes writeImageFormat with
   * a null image and format. Array items recurse with multi forced to true, and anything else is
   * written only when Utils yields a display string for it.
   */
  final void writeValue(Object val, boolean multi) throws IOException {
    if (val instanceof StyledText) {
      write(formatStyled((StyledText)val, multi));
    } else if (val instanceof BufferedImage) {
      writeImagePng((BufferedImage)val);
    } else if (val instanceof PageBreak) {
      writeImageFormat(null, null, 0);
    } else if (val instanceof Object[]) {
      for (Object item : (Object[])val) {
        writeValue(item, true);
      }
    } else {
      String str;
      if ((str = Utils.toDisplayString(val)) != null) {
        write(encodeString(str));
      }
    }
  }

  void onLayoutChange(boolean colWidth, int sizeDelta, int rowX) throws IOException {
  }

  void finishPage() throws IOException {
  }

  String name, ext;
  int pageIndex;
  Arrange arrange;
  Xprint printConfig;

  private SectionRenderer table = null;

  final SectionRenderer startSection(Xsection sect, String headName, String footName, int headerSize) throws IOException {
    // The same centring as ColumnLayout, but over the whole imageable width, so the titles line up
    // with the table.
    double offset = scale * printConfig.pageFormat.getImageableWidth() * (1.D - sect.width * 20 / 100.D) / 2.D;
    if (sect.hasTitle) {
      setFont(Font.header);
      if (headName.length() > 0)
        writeItem(headName, offset, headerSize);
      setFont(Font.normal);
      if (footName.length() > 0)
        writeItem(footName, offset, headerSize);
    }
    setFont(Font.table);
    // The renderer is built by reflection through its no-argument constructor, and any failure
    // there or in render is rethrown as an IOException.
    try {
      table = getTableClass().newInstance();
      table.render(this, sect);
    } catch (Exception e) {
      throw new IOException(e);
    }
    return table;
  }

  final void endSection() throws IOException {
    // The null check makes a repeated endSection, or one without a matching start, do nothing.
    if (table != null) {
      table.finish();
      table.renderFooter(this);
      table = null;
    }
  }

  void close() throws IOException {
    if (stream != null)
      stream.close();
  }

  int scale = 1;
  double offsetX = 0, offsetY = 0;

  ReportWriter(Arrange arrange, String fileName, Xprint printConfig) throws IOException {
    this.arrange = arrange;
    this.printConfig = printConfig;
    pageIndex = 0;
    // Without a file name, name, ext and stream stay null, so all output is dropped.
    if (fileName != null) {
      // Splits at the last dot, so report.v2.pdf gives name report.v2 and ext pdf; a name with no
      // dot is rejected before any file is created.
      int extIdx = fileName.lastIndexOf('.');
      if (extIdx < 0)
        throw new IllegalArgumentException("Invalid file extension");
      name = new String(fileName.substring(0, extIdx));
      ext = new String(fileName.substring(extIdx + 1));
      stream = new FileOutputStream(fileName);
    }
  }
}
