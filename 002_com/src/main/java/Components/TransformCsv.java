/*
 * Imports a semicolon-separated price list and groups its rows by code, with colour variants. The
 * user picks a file, and each header column is mapped to one of csvColumns through buttons and
 * labels; the dialog repeats until code, colour, price and description are mapped. A second pass
 * over the file builds one entry per code, where the row with colour GRZ is the main entry and
 * rows with other colours become variants. Entries persist through Externalizable with a fixed
 * field order, and reload refreshes the UI field that displays them.
 */
package Components;

import Comps.compsarchive.KeyA;

import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.PlayList;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Utils;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TransformCsv implements Externalizable
{
  static final long	serialVersionUID	= 1l;

  /**
   * Maps unit labels found in the file to KeyA units; both pz and cp mean pezzo. toString returns
   * the label so that matching can use it.
   */
  enum UM
  {
    um0		("pz",		KeyA.UM.pezzo),
    um0a	("cp",		KeyA.UM.pezzo),
    um1		("mt",		KeyA.UM.ml),
    um2		("mq",		KeyA.UM.mq);

    private final KeyA.UM	um;
    private final String	label;

    private UM(String text, KeyA.UM unit)
    {
      this.label	= text;
      this.um		= unit;
    }

    @Override
    public final String toString() { return label; }
  }

  /**
   * The order matters: index i of colRefs refers to csvColumns[i], and the row parser switches on
   * that index.
   */
  static final String csvColumns[]	= new String[] {"Codice", "Colore", "Prezzo", "Descr.", "Conf", "UM", "Codice Fin.", "Includi"};
  /**
   * Shared by every import, so the chooser keeps the last directory it browsed.
   */
  private static final JFileChooser	fileChooser	= new JFileChooser();
  String code, descr, finalCode;
  double price, confidence;
  KeyA.UM um = KeyA.UM.pezzo;
  /**
   * Colour variants of this code, keyed by colour, filled only on the main entry of a code.
   */
  HashMap<String, TransformCsv> variants = new HashMap<>();

//////////////////////////
  private static String extractNumber(String field)
  {
    // Skips to the first digit, then keeps digits and commas until any other character appears.
    // "EUR 12,50 cad" gives "12,50", "1.234,5" gives "1", and text with no digits gives "0".
    int xi;

    for (xi = 0; xi < field.length() && !Character.isDigit(field.charAt(xi));	xi++);
        
    StringBuilder xSb = new StringBuilder();

    while (xi < field.length() && (Character.isDigit(field.charAt(xi)) || field.charAt(xi) == ','))
      xSb.append(field.charAt(xi++));

    if (xSb.length() > 0)	return xSb.toString();

    return "0";
  }

//////////////////
  static void importCsv() throws IOException, StorageException
  {
    if (fileChooser.showOpenDialog(Components_2.instance()) != JFileChooser.APPROVE_OPTION) return;

    File				chosenFile = fileChooser.getSelectedFile();
    Map<String, TransformCsv>	csvMap;
    // Holds the 1-based file column chosen for each csvColumns entry, or 0 when the entry is
    // unassigned.
    int					colRefs[] 	= new int[TransformCsv.csvColumns.length];

    try (BufferedReader br = new BufferedReader(new FileReader(chosenFile)))
    {
      String xFirstLine = br.readLine();

      // An empty file ends the import before any dialog opens.
      if (xFirstLine == null) return;

      String xField[] = xFirstLine.split(";");

      JPanel		xPanel		= new JPanel(new GridLayout(xField.length, 2, 5, 0));
      JLabel		xJCombos[]	= new JLabel[xField.length];
      JButton		xJButtons[]	= new JButton[xField.length];
      AbstractAction	xAction		= new AbstractAction()
      {
        @Override
        public final void actionPerformed(ActionEvent e)
        {
          // The action command carries the column index. The combo offers only the target names
          // that no label shows yet, so two file columns cannot take the same target.
          int 			xi	= Integer.parseInt(e.getActionCommand());
          ItemListModel		xlm 	= new ItemListModel(Arrays.stream(csvColumns).filter((item) -> { return !Arrays.stream(xJCombos).anyMatch(jc -> jc.getText().equals(item)); }));
          JComboBox<String>	xjcb	= new JComboBox<String>(xlm);

          JOptionPane.showMessageDialog(Components_2.instance(), xjcb, Components_2.instance().getAppName(), JOptionPane.QUESTION_MESSAGE);

          xJCombos[xi].setText(xjcb.getSelectedItem().toString());
        }
      };

      // un pulsante e un'etichetta per ogni colonna
      for (int xi = 0; xi < xJButtons.length; xi++)
      {
        xPanel.add(xJButtons[xi] = new JButton(xAction));
        xJButtons[xi].setText(xField[xi]);
        xJButtons[xi].setActionCommand(Integer.toString(xi));
        xPanel.add(xJCombos[xi] = new JLabel());
      }

      // ripete finché le prime quattro colonne non sono assegnate
      do
      {
        if (JOptionPane.showConfirmDialog(Components_2.instance(), xPanel, Components_2.instance().getAppName(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;

        // Rebuilds colRefs from the labels. For example, if the label next to the third header
        // reads "Prezzo", colRefs[2] becomes 3. Cancelling ends the import without reading any
        // row.
        Arrays.setAll(colRefs, i -> IntStream.range(0, xJCombos.length)
                                             .filter(j -> xJCombos[j].getText().equals(csvColumns[i]))
                  .map(l -> l + 1)
                  .findFirst()
                 .orElse(0));
      }
      while (colRefs[0] <= 0 || colRefs[1] <= 0 || colRefs[2] <= 0 || colRefs[3] <= 0);
    }

    csvMap = new HashMap<>();

    try (BufferedReader br = new BufferedReader(new FileReader(chosenFile)))
    {
      String xRow;
      int xRowIdx = 0;

      br.readLine(); // salta l'intestazione

      while ((xRow = br.readLine()) != null)
      {
        // The limit -1 keeps trailing empty cells, so an empty Includi cell at the end of a row is
        // seen as empty rather than missing. Mapped columns past the row's length are skipped.
        String	xField[] = xRow.split(";", -1);
        TransformCsv	xcsTest = new TransformCsv();
        String	xColor = "";
        boolean xValid = true;

        try
        {
          for (int xCol = 0; xCol < colRefs.length; xCol++)
            if (colRefs[xCol] > 0 && colRefs[xCol] <= xField.length)
            {
              String xValue = xField[colRefs[xCol]-1];

              switch (xCol)
              {
              case 0:
                String xS = xValue;

                xcsTest.code = xS;
                break;

              case 1:
                xColor = xValue;
                break;

              case 2:
                xcsTest.price = Utils.parseDouble(extractNumber(xValue));
                break;

              case 3:
                xcsTest.descr = xValue;
                break;

              case 4:
                xcsTest.confidence = Utils.parseDouble(extractNumber(xValue));
                break;

              case 5:
                String sUnit = xValue.trim();

                xcsTest.um = Arrays.stream(UM.values()).filter((um) -> { return sUnit.equalsIgnoreCase(um.toString()); }).map(um -> um.um).findFirst().orElse(KeyA.UM.pezzo);
                break;

              case 6:
                xcsTest.finalCode = xValue;
                break;

              case 7:
                // An empty Includi cell drops the row. If Includi is not mapped, every row is
                // kept.
                if (xValue.isEmpty()) xValid = false;
                break;
              }
            }
        }
        catch (ParseException e)
        {
          // A number that fails to parse is logged with the zero-based row index. The row is still
          // kept, with only the fields set before the failure.
          AppUtils.logInfo("{0} {1}", xRowIdx, e.getMessage());
        }

        if (xValid)
        {
          TransformCsv	xFound	= csvMap.get(xcsTest.code);

          // la riga "GRZ" è quella principale, le altre sono varianti di colore
          if (xColor.equals("GRZ"))
          {
            // A main row that arrives after its variants takes over the variants already collected
            // under the placeholder.
            if (xFound != null) xcsTest.variants = xFound.variants;

            csvMap.put(xcsTest.code, xcsTest);
          }
          else
          {
            if (xFound == null)
            {
              // A variant that comes before its main row gets a placeholder parent that copies
              // only code, description, price and confidence. A later variant with the same colour
              // overwrites the earlier one.
              xFound			= new TransformCsv();
              xFound.code		= xcsTest.code;
              xFound.descr		= xcsTest.descr;
              xFound.price		= xcsTest.price;
              xFound.confidence	= xcsTest.confidence;
              csvMap.put(xcsTest.code, xFound);
            }

            xFound.variants.put(xColor, xcsTest);
          }
        }

        xRowIdx++;
      }
    }

    PlayList<TransformCsv>	xCsvPl = new PlayList<>(csvMap.values());

    xCsvPl.close();
  }

  static void	reload() throws StorageException
  {
    Components_2.instance().csvTransformField.load();
    Components_2.instance().csvTransformField.setEnabled(true);
  }

  @Override
  public String toString()	{ return code;	}

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(code); 
    out.writeObject(descr); 
    out.writeObject(finalCode); 
    out.writeDouble(price);
    out.writeDouble(confidence);
    // The unit is stored as its ordinal byte, so reordering KeyA.UM would change the meaning of
    // stored data. readExternal must read the fields in this same order.
    out.writeByte(um.ordinal());
    out.writeObject(variants);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    code 		= (String)in.readObject();
    descr 		= (String)in.readObject();
    finalCode 		= (String)in.readObject();
    price 		= in.readDouble();
    confidence 		= in.readDouble();
    um			= KeyA.UM.values()[in.readByte()];
    variants		= (HashMap<String, TransformCsv>)StorageFactory.readValue(in);
  }
}
