package com.mirivia.swingEx.dialogs;

import com.mirivia.utils.ResourceHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A filter for the file type, to be used with
 * {@link javax.swing.JFileChooser#setFileFilter(FileFilter)}.<br>
 * Directories are always accepted; files are accepted by their lower-case extension. */
public final class ExtensionFilter extends FileFilter {

   private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");
   private java.util.HashMap<String, ExtensionFilter> extensions = null;
   private String description = null;
   private String cachedDescription = null;
   private boolean showExtensions = true;

   /** Builds an empty filter. */
   public ExtensionFilter() { extensions = new HashMap<>(); }

   /** Builds the filter with the specified extension
    * @param extension for the filter eg. <code>"pdf"</code>, without the dot
    * @param desc descriptive string
    * */
   public ExtensionFilter(final String extension, final String desc) {
     this();
     if (extensions == null) extensions = new HashMap<>(5);
     // The key is lower-cased; the value only marks presence. A null extension throws a
     // NullPointerException.
     extensions.put(extension.toLowerCase(), this);
     cachedDescription = null;
     if (desc != null) {
       description = desc;
       cachedDescription = null;
     }
   }

   @Override public final boolean accept(final File f) {
     if(f != null) {
       // Directories are accepted so the user can still navigate in the chooser.
       if(f.isDirectory()) return true;
       final String extension = getExtension(f);
       // The extension is lower-cased, so "Report.PDF" matches "pdf".
       return (extension != null) && (extensions.get(getExtension(f)) != null);
     }
     return false;
   }

   /** Returns the file extension */
   private static String getExtension(final File f) {
     if(f != null) {
       final String filename = f.getName();
       final int i = filename.lastIndexOf('.');
       // i > 0 rejects names such as ".profile", and the upper bound rejects a trailing dot.
       // "a.tar.gz" gives "gz".
       if((i > 0) && (i < (filename.length() - 1))) {
         return filename.substring(i+1).toLowerCase();
       }
     }
     return null;
   }

   @Override public final String getDescription() {
     // Built once and cached; the constructor clears the cache.
     if(cachedDescription == null) {
       if(description != null && !showExtensions) {
         cachedDescription = description;
       } else {
         // build the pseudo-description
         cachedDescription = description == null ? "(" : description + " (";
         // add file extensions
         cachedDescription = extensions.keySet().stream()
            .map(x -> new StringBuilder(".").append(x).toString())
            .collect(Collectors.joining(", ", description == null ? "(" : description + " (", ")"));
       }
     }
     return cachedDescription;
   }

  /** Returns the path selected in the chooser, completed with the extension of the
   * selected filter if needed. If the file exists, the user is asked whether to overwrite it.
   * @param selector the file chooser, can not be <code>null</code>.
   * @param allowTXT not used
   * @return the path to save to, or <code>null</code> if the user refused to overwrite the file */
  public static String selectSavePath(final JFileChooser selector, final boolean allowTXT) {
    // Requires a selected file; allowTXT is never read.
    String outPath = selector.getSelectedFile().getPath();
    var filter = selector.getFileFilter();
    String ext = null;
    if(filter instanceof ExtensionFilter) {
      // With several extensions the first key in HashMap order is used. The suffix test is
      // case-sensitive, so "a.PDF" becomes "a.PDF.pdf".
      if (!((ExtensionFilter) filter).extensions.isEmpty())
        ext = ((ExtensionFilter) filter).extensions.keySet().iterator().next();
    }
    // if necessary append the correct extension
    if (ext != null && !outPath.endsWith("." + ext))
      outPath += "." + ext;
    // if file exists, ask if overwrite
   if((new File(outPath).exists()
       && !com.mirivia.swingEx.apps.AppFrame.getInstance().askYesNo(MessageFormat.format(bundle.getString("Il_documento_0_esiste"), outPath), ResourceHandler.String.FILE_EXISTS.toString())
        )) return null;


   // null only when the file exists and the user declines; otherwise the path may name a file the
   // user agreed to overwrite.
   return outPath;
  }
  }
