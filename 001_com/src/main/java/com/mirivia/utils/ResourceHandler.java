/*
 * Offers two lookup enums for shared UI resources: Img ties each constant to an image file name
 * and resolves it to a classpath URL under the image folder, and String ties each constant to text
 * read from the Res resource bundle. The bundle is fetched once, for the default locale, when the
 * class initializes. Each String constant reads its text during enum initialization, so a missing
 * key makes class initialization fail instead of a later lookup, and later locale changes are not
 * picked up.
 */
package com.mirivia.utils;

import java.net.URL;
import java.util.ResourceBundle;

public final class ResourceHandler {
  static final ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");
  
  /**
   * Constants ending in _S name files whose names end in 16, and those ending in _L name larger
   * files than their unsuffixed partner; a few unsuffixed constants, such as IMG_CUT and the zoom
   * pair, also name files ending in 16.
   */
  public enum Img {
    IMG_FOLDER("folder24.gif"),
    IMG_EXFOLDER("expandedfolder.gif"),
    IMG_NEW("New24.gif"),
    IMG_SAVE("Save24.gif"),
    IMG_OPEN("Open24.gif"),
    IMG_DELETE("Delete24.gif"),
    IMG_ADD("Add24.gif"),
    IMG_EDIT("Edit24.gif"),
    IMG_EDIT_CANCEL("NoEdit24.gif"),
    IMG_CUT("Cut16.gif"),
    IMG_COPY_S("Copy16.gif"),
    IMG_PASTE_S("Paste16.gif"),
    IMG_UNDO_S("Undo16.gif"),
    IMG_UNDO("Undo24.gif"),
    IMG_REDO_S("Redo16.png"),
    IMG_REDO("Redo24.png"),
    IMG_NEW_S("New16.gif"),
    IMG_DELETE_S("Delete16.gif"),
    IMG_EDIT_S("Edit16.gif"),
    IMG_SAVEAS("SaveAs24.gif"),
    IMG_CLOSE("Close24.png"),
    IMG_ADD_S("Add16.gif"),
    IMG_SAVE_S("Save16.gif"),
    IMG_OPEN_S("Open16.gif"),
    IMG_PRINT("Print24.gif"),
    IMG_PRINT_PW("PrintPreview24.gif"),
    IMG_PRINT_S("Print16.gif"),
    IMG_PRINT_PW_S("PrintPreview16.gif"),
    IMG_ABOUT("About24.gif"),
    IMG_ABOUT_S("About16.gif"),
    IMG_APPROVE("Approve.png"),
    IMG_CANCEL("Cancel.png"),
    IMG_SAVEAS_S("SaveAs16.gif"),
    IMG_DRAG("DragCursor.gif"),
    IMG_NODROP("NodropCursor.gif"),
    IMG_COPY_ALL_S("CopyAll16.gif"),
    IMG_COPY_ALL("CopyAll24.gif"),
    IMG_LIST_BIG("ListBig.gif"),
    IMG_LIST_MID("ListMid.gif"),
    IMG_LIST_NO("ListNo.gif"),
    IMG_FOLDER_S("folder16.gif"),
    IMG_CBOX("Cbox.gif"),
    IMG_COPY("Copy24.gif"),
    IMG_PASTE("Paste24.gif"),
    IMG_UPDATE("Update24.gif"),
    IMG_UPDATE_S("Update16.gif"),
    IMG_FIND("Find24.gif"),
    IMG_FIND_S("Find16.gif"),
    IMG_IMPORT("Import24.gif"),
    IMG_IMPORT_S("Import16.gif"),
    IMG_EXPORT("Export24.gif"),
    IMG_EXPORT_S("Export16.gif"),
    IMG_PRINT_SETUP("PrintSetup24.gif"),
    IMG_RESTORE_S("Ripristina16.gif"),
    IMG_TIME_L("time36.gif"),
    IMG_TIME("time24.gif"),
    IMG_UP("Up24.gif"),
    IMG_UP_S("Up16.gif"),
    IMG_BACK("Back24.gif"),
    IMG_BACK_S("Back16.gif"),
    IMG_DOWN("Down24.gif"),
    IMG_DOWN_S("Down16.gif"),
    IMG_FWD("Forward24.gif"),
    IMG_FWD_S("Forward16.gif"),
    IMG_HOME("Home24.gif"),
    IMG_HOME_S("Home16.gif"),
    IMG_PROPERTIES("Properties24.gif"),
    IMG_PROPERTIES_S("Properties16.gif"),
    IMG_PAGE_SETUP_S("PageSetup16.gif"),
    IMG_PLAY_S("Play16.gif"),
    IMG_PLAY("Play24.gif"),
    IMG_STOP_S("Stop16.gif"),
    IMG_STOP("Stop24.gif"),
    IMG_VOLUME_S("Volume16.gif"),
    IMG_VOLUME("Volume24.gif"),
    IMG_PAUSE_S("Pause16.gif"),
    IMG_PAUSE("Pause24.gif"),
    IMG_FF_S("FastForward16.gif"),
    IMG_FF("FastForward24.gif"),
    IMG_RW_S("Rewind16.gif"),
    IMG_RW("Rewind24.gif"),
    IMG_SB_S("StepBack16.gif"),
    IMG_SB("StepBack24.gif"),
    IMG_SF_S("StepForward16.gif"),
    IMG_SF("StepForward24.gif"),
    IMG_ZOOM_OUT("ZoomOut16.gif"),
    IMG_ZOOM_OUT_L("ZoomOut24.gif"),
    IMG_ZOOM_IN("ZoomIn16.gif"),
    IMG_ZOOM_IN_L("ZoomIn24.gif"),
    IMG_ALIGN_LEFT("AlignLeft24.gif"),
    IMG_ALIGN_LEFT_S("AlignLeft16.gif"),
    IMG_ALIGN_RIGHT("AlignRight24.gif"),
    IMG_ALIGN_RIGHT_S("AlignRight16.gif"),
    IMG_ALIGN_CENTER("AlignCenter24.gif"),
    IMG_ALIGN_CENTER_S("AlignCenter16.gif"),
    IMG_ALIGN_JUSTIFY("AlignJustify24.gif"),
    IMG_ALIGN_JUSTIFY_S("AlignJustify16.gif"),
    IMG_BOLD("Bold24.gif"),
    IMG_BOLD_S("Bold16.gif"),
    IMG_ITALIC("Italic24.gif"),
    IMG_ITALIC_S("Italic16.gif"),
    IMG_UNDERLINE("Underline24.gif"),
    IMG_UNDERLINE_S("Underline16.gif"),
    IMG_WEB_S("WebComponent16.gif"),
    IMG_WEB("WebComponent24.gif"),
    IMG_WIP("WorkInP.gif"),
    IMG_RTB("MiriViaB.png"),
    IMG_HELP("Help24.gif"),
    IMG_HELP_S("Help16.gif"),
    IMG_EXPTREE("expand.gif"),
    IMG_GREEN("circle_green.png"),
    IMG_RED("circle_red.png");
    
    private final java.lang.String img;
    
    private Img(final java.lang.String img) {
      this.img = img;
    }
    
    public final URL getUrl() {
      // The leading slash resolves the path from the classpath root rather than from this package,
      // and getResource returns null when the file is absent.
      return ResourceHandler.class.getResource("/com/mirivia/img/" + img);
    }
  }
  
  
  /**
   * Inside ResourceHandler this enum shadows java.lang.String, which is why the text field and the
   * constructor spell out java.lang.String.
   */
  public enum String {
    /**
     * Unit-of-measure labels come from the numbered Measure keys, one constant per key.
     */
    CMN_UNIT_PIECES(bundle.getString("Measure_1")),
    CMN_UNIT_LENGTH(bundle.getString("Measure_2")),
    CMN_UNIT_SURFACE(bundle.getString("Measure_3")),
    CMN_UNIT_CURRENCY(bundle.getString("Measure_4")),
    CMN_UNIT_PERC(bundle.getString("Measure_5")),
    CMN_UNIT_WEIGHT(bundle.getString("Measure_6")),
    CMN_UNIT_TIME(bundle.getString("Measure_7")),
    
    /**
     * Button captions, one bundle key per constant.
     */
    BTN_NO(bundle.getString("No")),
    BTN_YES(bundle.getString("Yes")),
    BTN_CONT(bundle.getString("Cont")),
    BTN_SAVE(bundle.getString("Save")),
    BTN_OPEN(bundle.getString("Open")),
    BTN_PRINT(bundle.getString("Print")),
    BTN_COPY(bundle.getString("Copy")),
    BTN_PASTE(bundle.getString("Paste")),
    BTN_SEL(bundle.getString("Sel")),
    BTN_MOD(bundle.getString("Mod")),
    BTN_DEL(bundle.getString("Del")),
    BTN_OK(bundle.getString("OK")),
    BTN_CANCEL(bundle.getString("Cancel")),
    
    /**
     * Messages about whether a file exists.
     */
    FILE_EXISTS(bundle.getString("File_exists")),
    FILE_NEXISTS(bundle.getString("File_not_exists"));
    
    private final java.lang.String text;
    
    /**
     * Receives the text already resolved, so each constant holds a fixed string for the life of
     * the class.
     */
    private String(final java.lang.String text) {
      this.text = text;
    }
    
    /**
     * toString yields the localized text, so a constant can be used directly where a label is
     * concatenated or displayed, while name still returns the constant's identifier.
     */
    @Override
    public final java.lang.String toString() {
      return text;
    }
  }
}
