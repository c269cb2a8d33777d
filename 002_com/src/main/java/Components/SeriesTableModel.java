/*
 * Table model whose editor panel holds a list of archive series that are not yet rows.
 * showEditor(false) fills that list with the ids of series not already in the table.
 * showEditor(true) appends the ids the user selected as new rows.
 */
package Components;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyS;

import com.mirivia.swingEx.checklist.SelectableListModel;
import com.mirivia.swingEx.combo.ItemCellRenderer;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JList;
import javax.swing.JScrollPane;

public class SeriesTableModel extends TableModelSb {

  private JList<ListItem<String>> seriesList = new JList<>();
  
  /**
   * @param colSpecs A set of column descriptors representing table columns
   */
  public SeriesTableModel(ColumnSpec[] colSpecs) {
    super(colSpecs);
    getDataPanel().add(new JScrollPane(this.seriesList));
    // Each list entry is drawn with ItemCellRenderer, which is passed the argument 2.
    this.seriesList.setCellRenderer(new ItemCellRenderer<>(2));
  }

  @Override
  public final void showEditor(boolean newVal, TableData selectedRow) throws ValidationException {
    if (newVal) {
      List<ListItem<String>> selectedNames = this.seriesList.getSelectedValuesList();
      getRows().addAll(selectedNames
          .stream()
          .map(vv -> new TableData.Wrapper<>(vv.value))
          .collect(Collectors.toList()));
      // The table is notified only when at least one name was added.
      if (!selectedNames.isEmpty())
        fireTableDataChanged();
      return;
    }

    final Iterator<KeyS> series = Components_2.instance().compsArchive.entriesOf(CompsArchive.Idxs.Series);
    this.seriesList.setModel(new SelectableListModel<>(Utils.streamOf(series)
        .filter(k -> {
          // Rows are compared through new Wrapper objects built from the series id.
          if (getRows().contains(new TableData.Wrapper<>(k.id())))
            return false;
          return true;
        })
        .map(k -> new ListItem<>(k.id()))));
  }

}
