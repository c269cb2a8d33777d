/*
 * Generates the three files of a web component, an HTML template, a TypeScript class and a
 * stylesheet created empty, from page parts gathered beforehand. Fields such as components,
 * extraFields, extraChanges and extraEnumSelects accumulate markup and code fragments; close
 * writes them all out, picking layout and TypeScript templates by pageType. Each EnumSelect both
 * emits a filter dropdown and appends its option list to models. Markup is built as XmlElement
 * trees and serialized straight into the HTML writer.
 */
package com.mirivia.web;

import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;
import com.mirivia.utils.XmlElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builder per le componenti web.
 */
public final class DataBuilder implements AutoCloseable {

  /**
   * Selects the layout in close: dialog adds OK and Cancel buttons, normal adds a list and filter
   * header before the form, page writes only the form.
   */
  public static enum PageType {
    normal, page, dialog
  }

  // turns a dash-separated name into a CamelCase class name
  private static String getClassName(String name) {
    name = Utils.capitalize(name);
    int pos;
    // Each pass removes the first remaining dash and uppercases the character after it, so
    // "Item-list" becomes "ItemList".
    while ((pos = name.indexOf('-')) >= 0) {
      name = name.substring(0, pos) + name.substring(pos + 1, pos + 2).toUpperCase() + name.substring(pos + 2);
    }
    return name;
  }

  public static String enumOption(Object obj, int ordinal, boolean checked) {
    // Yields a TypeScript object literal with o as the ordinal, i empty and s as the text; a
    // constant RED with ordinal 2 gives {o:2, i:'', s:'RED'}.
    return String.format("{o:%d, i:'%s', s:'%s'}", ordinal, "", obj.toString());
  }

  private static XmlElement createFormField(String label) {
    final XmlElement element = new XmlElement("mat-form-field",
      XmlElement.createAttribute("appearance", "fill"));
    element.addChild(new XmlElement("mat-label", label));
    return element;
  }

  /**
   * One enum-based filter: writeSelect emits its dropdown markup and addModel the matching
   * TypeScript option array named f_ plus propName plus Model.
   */
  final class EnumSelect {
    private String label;
    private String propName;
    private String filterName;
    private Enum<?>[] values;
    private String code;
    private boolean useOrdinal;

    public final void addModel() {
      if (values != null) {
        // The array opens with a placeholder whose o is -1, then one entry per enum constant, so
        // each constant sits one position after its ordinal.
        models.add(String.format("  public f_%sModel = [ %s ];", propName, Stream.concat(Stream.of("{o: -1, s:'----', i :''}"), Arrays.stream(values).map(v -> enumOption(v, v.ordinal(), false))).collect(Collectors.joining(","))));
      } else {
        // Without values only the placeholder is declared, and code is queued in modelCode to
        // provide the options.
        models.add(String.format("  public f_%sModel : Array<EnumModel> = [%s]; ", propName, "{o: -1, s:'----', i :''}"));
        modelCode.add(code);
      }
    }

    public final EnumSelect writeSelect(PrintWriter writer) throws IOException {
      final XmlElement element = createFormField(label);
      final XmlElement select = new XmlElement("mat-select",
        XmlElement.createAttribute("name", propName));
      // The initial value is the placeholder entry, read as its ordinal or its text according to
      // useOrdinal, which must agree with the option values set below.
      select.addAttribute("[value]", "f_%sModel[0].%s", propName, useOrdinal ? "o" : "s");
      select.addAttribute("(selectionChange)", "changeFilter('%s', $event.value)", filterName);
      element.addChild(select);

      XmlElement option = new XmlElement("mat-option",
        "{{s.s}}",
        XmlElement.createAttribute("*ngFor", "let s of f_%sModel", propName));
      option.addAttribute("[value]", useOrdinal ? "s.o" : "s.s");
      select.addChild(option);

      element.write(writer);

      return this;
    }
  }

  class TextControl extends Control {
  }

  class CheckBoxControl extends Control {
  }

  class CheckListControl extends Control {
  }

  class TableControl extends Control {
  }

  class TabControl extends Control {
  }

  class ColorControl extends Control {
  }

  class ComboBoxControl extends Control {
  }

  class IndirectControl extends Control {
  }

  abstract class Control {
  }

  final class ComponentElement extends XmlElement {
    ComponentElement(String title) {
      super(title);
    }
  }

  /**
   * Maps each DataPanel control kind to the Control subclass representing it; the three combo box
   * kinds share ComboBoxControl, and text fields and areas share TextControl.
   */
  private static final Object[][] CONTROL_TYPES = new Object[][] {
    { DataPanel.Ctrl.Indirect, IndirectControl.class },
    { DataPanel.Ctrl.ComboBox, ComboBoxControl.class },
    { DataPanel.Ctrl.ComboBoxEx, ComboBoxControl.class },
    { DataPanel.Ctrl.ComboBoxI, ComboBoxControl.class },
    { DataPanel.Ctrl.TextField, TextControl.class },
    { DataPanel.Ctrl.TextArea, TextControl.class },
    { DataPanel.Ctrl.CheckBox, CheckBoxControl.class },
    { DataPanel.Ctrl.Table, TableControl.class },
    { DataPanel.Ctrl.CheckList, CheckListControl.class },
    { DataPanel.Ctrl.Color, ColorControl.class },
    { DataPanel.Ctrl.Tab, TabControl.class },
  };

  private ComponentElement[] components;
  private PageType pageType;
  private Class<?> dataClass;
  /**
   * TypeScript declarations of enum option arrays, appended by EnumSelect.addModel during close.
   */
  private List<String> models = new ArrayList<>();
  private List<String> modelCode = new ArrayList<>();
  /**
   * Receives the preserved block of an existing component file, marker lines included.
   */
  private List<String> modelLines = new ArrayList<>();
  private List<String> extraFields = new ArrayList<>();
  private List<String> extraChanges = new ArrayList<>();
  private List<String> extraConstructor = new ArrayList<>();
  private List<String> extraDone = new ArrayList<>();
  private List<EnumSelect> extraEnumSelects = new ArrayList<>();

  @Override
  public final void close() throws IOException {
    File targetPath, file;
    targetPath = AppUtils.resolveFile((String) null + (String) null);
    targetPath.mkdirs();
    file = new File(targetPath, (String) null + ".component.ts");
    boolean copying = false;
    // The old TypeScript is read here, before the PrintWriter below truncates the same file, so
    // the preserved block must be captured first.
    if (file.exists()) {
      // keep the lines between //begin and //end of the existing component
      try (FileInputStream fs = new FileInputStream(file);
          InputStreamReader sr = new InputStreamReader(fs);
          BufferedReader br = new BufferedReader(sr)) {
        String s;
        while ((s = br.readLine()) != null) {
          if (s.trim().equals("//begin")) {
            // copying is set before the line is added and cleared after, so both the //begin and
            // //end lines are kept.
            copying = true;
          }
          if (copying) {
            modelLines.add(String.format(s));
          }
          if (s.trim().equals("//end")) {
            copying = false;
          }
        }
      }
    }
    // createNewFile only creates the stylesheet when absent, so an existing one keeps its content.
    new File(targetPath, (String) null + ".component.css").createNewFile();

    final PageType NORMAL = PageType.normal;

    final String className = getClassName((String) null);

    // The HTML writer opens first and closes last, so both files are written side by side in each
    // branch.
    try (PrintWriter cw = new PrintWriter(new File(targetPath, (String) null + ".component.html"))) {
      try (PrintWriter tw = new PrintWriter(file)) {
        // Dialogs write each component at top level, then an actions bar whose OK button closes
        // with the item and Cancel with null.
        if (pageType == PageType.dialog) {
          for (final ComponentElement element : components) {
            element.write(cw);
          }
          final XmlElement submit = new XmlElement("div",
        		  XmlElement.createAttribute("class", "submit"),
        		  XmlElement.createAttribute("mat-dialog-actions", ""));
          submit.addChild(new XmlElement("button",
        		  ResourceHandler.String.BTN_OK.toString(),
        		  XmlElement.createAttribute("mat-button", ""),
        		  XmlElement.createAttribute("(click)", "close(form, item)")));
          submit.addChild(new XmlElement("button",
        		  ResourceHandler.String.BTN_CANCEL.toString(),
        		  XmlElement.createAttribute("mat-button", ""),
        		  XmlElement.createAttribute("(click)", "close(form, null)")));
          submit.write(cw);

          // Arguments are positional: extra fields first, later className three times and the data
          // class name last, matching the format specifiers in the tsd resource.
          tw.printf(AppUtils.readResourceText("com/mirivia/web/tsd"),
            String.join(";\n", extraFields),
            null,
            null,
            null,
            className,
            className,
            className,
            dataClass.getName());
          tw.print(String.join("\n", extraChanges));
        } else {
        	
          if (pageType == NORMAL) {
            final XmlElement button = new XmlElement("button",
            		"<img src=\"assets/New.gif\">",
            		XmlElement.createAttribute("(click)", "newElement()"));
            button.write(cw);

            // writeSelect runs before addModel for each select, so models gains entries in the
            // same order the dropdowns appear.
            for (final EnumSelect select : extraEnumSelects) {
              select.writeSelect(cw);
              select.addModel();
            }

            final XmlElement element = createFormField("Codice");
            // The %% in the filter becomes a single % after XmlAttribute formatting, so typing ab
            // and Enter calls changeFilter('id LIKE ?', '%' + 'ab' + '%'), a contains-match on id.
            element.addChild(new XmlElement("input",
            		XmlElement.createAttribute("matInput", ""),
            		XmlElement.createAttribute("name", "code"),
            		XmlElement.createAttribute("#code", ""),
            		XmlElement.createAttribute("(keyup.enter)", "changeFilter('id LIKE ?', '%%' + code.value + '%%')")));
            element.write(cw);

            final XmlElement itemList = new XmlElement("app-itemlist");
            itemList.addAttribute("[data]", "items");
            itemList.addAttribute("(setEvent)", "load($event)");
            itemList.write(cw);

            final XmlElement content = new XmlElement("div", XmlElement.createAttribute("*ngIf", "item"));
            content.addChild(new XmlElement("h1", "{{item.id}}"));
            content.write(cw);
          }

          // Normal and page layouts both end with a form shown only when item is set, holding the
          // components in an accordion plus a submit button that triggers save(form).
          final XmlElement content = new XmlElement("div", XmlElement.createAttribute("class", "form-group"));
          final XmlElement form = new XmlElement("form",
        		  XmlElement.createAttribute("*ngIf", "item"),
        		  XmlElement.createAttribute("(ngSubmit)", "save(form)"),
        		  XmlElement.createAttribute("#form", "ngForm"));
          content.addChild(form);
          XmlElement accordion = new XmlElement("mat-accordion");
          form.addChild(accordion);
          for (ComponentElement ce : components) {
            accordion.addChild(ce);
          }
          XmlElement submit = new XmlElement("div", XmlElement.createAttribute("class", "submit"));
          submit.addChild(new XmlElement(
        		  "button",
        		  "<img src=\"assets/Save.gif\">",
        		  XmlElement.createAttribute("type", "submit")));
          form.addChild(submit);

          content.write(cw);

          // Normal pages use the tsh template and page layouts tsp; both take the extra fields,
          // className and the data class name in these positions.
          tw.printf(pageType == NORMAL ? AppUtils.readResourceText("com/mirivia/web/tsh") : AppUtils.readResourceText("com/mirivia/web/tsp"),
            String.join(";\n", extraFields),
            null,
            null,
            null,
            className,
            dataClass.getName());
          tw.print(String.join("\n", extraChanges));
          // The constructor block is emitted only when extra constructor lines exist.
          if (!extraConstructor.isEmpty()) {
            tw.printf(AppUtils.readResourceText("com/mirivia/web/tsch"),
              String.join("\n", extraConstructor));
          }
        }
        tw.printf(AppUtils.readResourceText("com/mirivia/web/tsf"),
          String.join("\n", extraFields));

        // An override of done is generated only when extraDone has lines, each indented and
        // followed by a plain return.
        if (!extraDone.isEmpty()) {
          tw.println("  override done(form : any) {");
          extraDone.forEach(s -> tw.println("   " + s));
          tw.println("  return;");
          tw.println("  }");
        }

        // Closes the generated TypeScript after all members.
        tw.println("}");
      }
    }
  }
}
