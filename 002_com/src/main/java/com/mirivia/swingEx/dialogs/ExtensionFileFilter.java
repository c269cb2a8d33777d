package com.mirivia.swingEx.dialogs;

import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.utils.ResourceHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Filtro con l'estensione dei files con accesso paginato nel browser
 *
 */
public final class ExtensionFileFilter extends FileFilter {
	private static final ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	/**
	 * Keys are lowercase extensions without the dot. Lookup checks only whether a key is present.
	 */
	private HashMap<String, ExtensionFileFilter> extensions = null;
	/**
	 * cachedDescription is cleared whenever the extensions or the description change, and
	 * getDescription rebuilds it lazily.
	 */
	private String description = null, cachedDescription = null;
	private boolean withExtensions = true;

	/** costruttore di default
	 *
	 */
	public ExtensionFileFilter() {
		this.extensions = new HashMap<>();
	}

	/** Costruttore con un'estensione di file
	 *
	 * @param anExtension String con la definizione dell'estensione
	 * @param aDescription String con la descrizione
	 */
	public ExtensionFileFilter(String anExtension, String aDescription) {
		this();
    addExtension(anExtension, this);
    setDescription(aDescription);
	}

  /** abilita il controllo di estenzione file
   *
   * @param filename String con la definizione dell'estensione
   * @param filter Filtro con estensione
   */
  private void addExtension(String filename, ExtensionFileFilter filter) {
    if (extensions == null)
      extensions = new HashMap<>(5);
    // Stored in lowercase, so matching against extensionOf, which also lowercases, ignores case.
    extensions.put(filename.toLowerCase(), filter);
    cachedDescription = null;
  }

  private void setDescription(String aDescription) {
		description = aDescription;
		cachedDescription = null;
	}

  /** test di accettabilità di un file
   *
   * @param pathname File location
   * @return VERO se accettabile come da estensione
   */
   @Override
  public final boolean accept(File pathname) {
    if (pathname != null) {
      // Directories always pass, so the chooser can navigate through them.
      if (pathname.isDirectory())
        return true;
      String extension = extensionOf(pathname);
      return extension != null && extensions.get(extensionOf(pathname)) != null;
		}
		return false;
	}

  /** restituisce l'estensione a partire da un nome file
   *
   * @param f File
   * @return String con l'estensione
   */
	private static String extensionOf(File f) {
		if (f != null) {
			String filename = f.getName();
			// A leading or trailing dot gives no extension: ".profile" and "name." return null,
			// while "Report.PDF" gives "pdf".
			int i = filename.lastIndexOf('.');
			if (i>0 && i<filename.length()-1)
        return filename.substring(i+1).toLowerCase();
    }
    return null;
  }

	/** descrizione delle estensioni registrate
	 *
   * @return String con la lista delle estensioni accettate
     */
	@Override
	public final String getDescription() {
		if (cachedDescription == null) {
			if (description!=null && !withExtensions)
				cachedDescription = description;
			else {
        cachedDescription = ((description == null) ? "(" : description + " (");
        // With description "Images" and the extensions png and jpg this gives "Images (.png,
        // .jpg)". The order follows HashMap iteration.
        cachedDescription = extensions.keySet().stream().
            map(ext -> "." + ext).
            collect(Collectors.joining(", ", description == null ? "(" : description + " (", ")"));
			}
		}
		return cachedDescription;
	}

  /** restituisce il nome del file selezionato
   *
   * @param chooser Swing Browser
   * @param isSave se vero abilita la dialog per il salvataggio
   * @return null se il file esiste e la sovrascrittura non è confermata, altrimenti il nome del file con l'estensione selezionata
   */
  public static String confirmSelection(JFileChooser chooser, boolean isSave) {
    // The chooser must have a selected file.
    String filename = chooser.getSelectedFile().getPath();
    String extsel = null;
    FileFilter ff = chooser.getFileFilter();
    // Only the first key of the selected filter is used, and with several extensions HashMap order
    // decides which one that is.
    if ((ff instanceof ExtensionFileFilter) && !((ExtensionFileFilter)ff).extensions.isEmpty())
      extsel = ((ExtensionFileFilter)ff).extensions.keySet().iterator().next();
    if (extsel != null && !filename.endsWith("." + extsel))
      filename += ("." + extsel);
    // The existence check applies to the name after the extension has been appended.
    if (new File(filename).exists()) {
      int sel = AppFrame.getInstance().askYesNo(
          MessageFormat.format(res.getString("Il_documento_0_esiste"), filename),
          ResourceHandler.String.FILE_EXISTS.toString())? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
      if (sel == JOptionPane.YES_OPTION)
        return filename;
      return null;
    }
    return filename;
  }
}
