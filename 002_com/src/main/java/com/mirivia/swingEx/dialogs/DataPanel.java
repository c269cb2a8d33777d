package com.mirivia.swingEx.dialogs;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.StorageChooser;
import com.mirivia.swingEx.EditorWidget;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.buttons.BorderedToggleButton;
import com.mirivia.swingEx.font.FontPicker;
import com.mirivia.swingEx.calendar.DatePicker;
import com.mirivia.swingEx.checklist.CheckList;
import com.mirivia.swingEx.checklist.RadioList;
import com.mirivia.swingEx.checklist.Selectable;
import com.mirivia.swingEx.checklist.SelectableItem;
import com.mirivia.swingEx.checklist.SelectableList;
import com.mirivia.swingEx.checklist.SelectableListModel;
import com.mirivia.swingEx.combo.DependentComboBox;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.Data.MethodType;
import com.mirivia.swingEx.dialogs.Data.Toggle;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.FieldsInfo;
import com.mirivia.swingEx.table.FieldsInfo.Classes;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Parameters;
import com.mirivia.storage.FileStorageFactory;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

/**
 * Dynamic form builder driven by reflection and the {@link Data} annotation.
 * Fields are materialised as Swing widgets and bound back to the model via
 * two-way transfer routines.
 */
public class DataPanel extends JPanel {
	/**
	 * Control kinds that {@link Data#control()} can request.
	 * Each constant maps to the Swing (or framework) widget class that gets
	 * instantiated for the field; a {@code null} class means nested/indirect
	 * content.
	 */
	public enum Ctrl {
		/** No control class: the field is rendered as nested fields or sublist. */
		Indirect(null),
		/** Plain combo box. */
		ComboBox(JComboBox.class),
		/** Searchable combo box. */
		ComboBoxEx(SearchComboBox.class),
		/** Dependent combo box driven by another combo's selection. */
		ComboBoxI(DependentComboBox.class),
		/** Single-line text field. */
		TextField(JTextField.class),
		/** Multi-line text area. */
		TextArea(JTextArea.class),
		/** Boolean check box. */
		CheckBox(JCheckBox.class),
		/** Image control. */
		Image(BorderedToggleButton.class),
		/** Table bound to a {@link com.mirivia.swingEx.table.TableModelSb}. */
		Table(DataTable.class),
		/** Stand-alone toggle button bound to a boolean field. */
		Toggle(JToggleButton.class),
		/** Radio-button list bound to an integer/enum field. */
		RadioList(RadioList.class),
		/** Multi-selectable check list bound to a bitmask or a list of names. */
		CheckList(CheckList.class),
		/** File chooser widget bound to a {@link StorageItem}. */
		File(StorageChooser.class),
		/** Menu control bound to a path string. */
		Menu(EditorWidget.class),
		/** Font picker bound to a font description string. */
		Font(FontPicker.class),
		/** Date picker bound to a {@link java.time.LocalDate}. */
		Date(DatePicker.class),
		/** Password text field. */
		Password(JPasswordField.class),
		/** Tab page (web pages only). */
		Tab(null),
		/** Color (web pages only). */
		Color(null);

		/** Component class instantiated for the control; {@code null} for {@link #Indirect}. */
		private final Class<? extends JComponent> clazz;

		private Ctrl(Class<? extends JComponent> clazz) {
			this.clazz = clazz;
		}
	}

	/** Read-only flag of the panel; stored and reported by this class. */
	private boolean readOnly = false;

	/** Resource bundle for localized strings. */
	static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

	/**
	 * Creates an empty panel with the supplied layout manager.
	 *
	 * @param lm layout manager to apply
	 */
	public DataPanel(LayoutManager lm) {
		super(lm);
	}

	/** Creates an empty panel with the default layout. */
	public DataPanel() {
		super();
	}

	/** Optional title of the panel. */
	private String title;

	/** @return the panel title */
	public final String getTitle() { return title; }

	/** @param title panel title */
	public final void setTitle(String title) { this.title = title; }

	/**
	 * Sets or clears the read-only flag.
	 *
	 * @param value new flag value
	 */
	public final void setReadOnly(boolean value) { readOnly = value; }

	/** @return whether the panel is flagged read-only */
	public final boolean isReadOnly() { return readOnly; }

	/**
	 * Returns the descendant component carrying the given name, cast to the
	 * requested component type. Used to address widgets built by
	 * {@link #createControls(Class, ResourceBundle)} whose names follow the
	 * {@code prefix + field + "_" + enumOrdinal} convention.
	 *
	 * @param <T>  expected widget subclass
	 * @param name widget name to search for
	 * @return the located widget, or {@code null} if none matches
	 */
	public final <T extends JComponent> T findTypedComponent(String name) {
		// The cast is unchecked; a wrong T shows up as a ClassCastException at the caller's
		// assignment.
		return (T) findByName(this, name);
	}

	/**
	 * Finds the named descendant of this panel.
	 *
	 * @param name widget name
	 * @return matching child or {@code null}
	 */
	public final Component findComponent(String name) {
		return findByName(this, name);
	}

	/**
	 * Convenience overload of
	 * {@link #bindComboBoxWithConverters(String, String, Function, Function)}
	 * without the second function.
	 *
	 * @param targetName name of the dependent combo
	 * @param parentName name of the source combo
	 * @param converter  function passed to the binding
	 */
	public final void bindComboBox(String targetName, String parentName, Function converter) {
		bindComboBoxWithConverters(targetName, parentName, converter, null);
	}

	/**
	 * Binds the named {@link DependentComboBox} to the named
	 * {@link SearchComboBox} using the given functions.
	 *
	 * @param targetName     name of the dependent combo
	 * @param parentName     name of the source combo
	 * @param converter      first function passed to the binding
	 * @param projectionDeco second function passed to the binding, may be {@code null}
	 */
	public final void bindComboBoxWithConverters(String targetName, String parentName, Function converter, Function projectionDeco) {
		DependentComboBox dcBox = findTypedComponent(targetName);
		SearchComboBox bcBox = findTypedComponent(parentName);
		dcBox.bind(bcBox, converter, projectionDeco);
	}

	/**
	 * Wraps a component in a titled border.
	 *
	 * @param c     component to wrap
	 * @param title border label
	 */
	public static void setTitledBorder(JComponent c, String title) {
		Border blackline = BorderFactory.createTitledBorder(title);
		c.setBorder(blackline);
	}

	/**
	 * Binds F1 on the panel's WHEN_IN_FOCUSED_WINDOW input map to show a
	 * message dialog with the supplied text.
	 *
	 * @param panel the panel that owns the InputMap/ActionMap to extend
	 * @param title text shown in the help dialog
	 */
	public static void installHelpKey(final JPanel panel, final String title) {
		// WHEN_IN_FOCUSED_WINDOW makes F1 work while any component of the panel's window has
		// focus.
		panel.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "HELP");
		panel.getActionMap().put("HELP", new AbstractAction() {

			@Override
			public final void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(panel, new JLabel(title), res.getString("Help"), JOptionPane.INFORMATION_MESSAGE);
			}

		});
	}

	/**
	 * Assigns a {@link TableModelSb} to the extended table widget with the given
	 * name.
	 *
	 * @param name  widget name to search for
	 * @param model table model to bind
	 */
	public final void setTableModel(String name, TableModelSb model) {
		DataTable tb = findTypedComponent(name);
		tb.setModel(model);
	}

	/**
	 * Assigns a {@link ListModel} to the named list or combo box.
	 *
	 * @param name  widget name to search for
	 * @param model list/combo model to bind
	 */
	public final void setListModel(String name, ListModel model) {
		Component c = findByName(this, name);
		if (c instanceof JList)
			((JList) c).setModel(model);
		else if (c instanceof JComboBox)
			((JComboBox) c).setModel((ComboBoxModel) model);
	}

	/**
	 * Connects an action listener to a button, combo or list by name.
	 *
	 * @param name    widget name to search for
	 * @param handler consumer invoked with the firing source component
	 */
	public final void addActionHandler(String name, Consumer<JComponent> handler) {
		Component c = findByName(this, name);
		if (c instanceof JButton) {
			JButton btn = ((JButton) c);
			btn.addActionListener(e -> handler.accept((JComponent) e.getSource())
			);
		} else if (c instanceof JComboBox) {
			JComboBox cb = (JComboBox) c;
			cb.addActionListener(e ->
					handler.accept((JComponent) e.getSource())
			);
		} else if (c instanceof JList) {
			JList lb = (JList) c;
			// Lists report through selection events rather than action events.
			lb.addListSelectionListener(e ->
					handler.accept((JComponent) e.getSource())
			);
		}
	}

	/**
	 * Enables or disables an item inside a list-bound combo box. If the
	 * selected item is being disabled, the selection moves to the first item.
	 * <p>
	 * Lists (other than combos) are forwarded to
	 * {@link SelectableListModel#setItemEnabled(int, boolean)}.
	 *
	 * @param name    widget name
	 * @param i       zero-based item index
	 * @param enabled {@code true} to enable, {@code false} to disable
	 */
	public final void setItemSelected(String name, int i, boolean enabled) {
		Component c = findByName(this, name);
		if (c instanceof JComboBox) {
			ItemListModel model = (ItemListModel) ((JComboBox) c).getModel();
			int item = i;
			boolean status = enabled;
			ListItem li = (ListItem) model.getElementAt(item);
			// The selection moves to entry 0 before the item is disabled.
			if (model.getSelectedItem() == li && !status)
				model.setSelectedItem(model.getElementAt(0));
			li.setEnabled(status);
		} else if (c instanceof JList) {
			SelectableListModel model = (SelectableListModel) ((JList) c).getModel();
			model.setItemEnabled(i, enabled);
		}
	}

	/**
	 * Toggles editability of a text component or combo box by name.
	 *
	 * @param name     widget name
	 * @param editable target state
	 */
	public final void setEditableByName(String name, boolean editable) {
		Component cp = findByName(this, name);
		if (cp instanceof JTextComponent) {
			JTextComponent tf = (JTextComponent) cp;
			tf.setEditable(editable);
		} else if (cp instanceof JComboBox) {
			JComboBox cbx = (JComboBox) cp;
			cbx.setEditable(editable);
		}
	}

	/**
	 * {@link Component#setEnabled(boolean)} convenience by widget name.
	 *
	 * @param name widget name
	 * @param ena  target state
	 */
	public final void setEnabledByName(String name, boolean ena) {
		findByName(this, name).setEnabled(ena);
	}

	/**
	 * Sets the text of the label or toggle button that precedes the named
	 * widget in its container.
	 *
	 * @param name  widget name
	 * @param label new label text
	 */
	public final void setLabelText(String name, String label) {
		Component cp = findByName(this, name);
		Couple<Integer, Container> childIndex = locateInLayout(cp);
		int position = childIndex.getFirst() - 1;
		// Only a JLabel or JToggleButton directly before the control is changed.
		if (childIndex.getFirst() > 0) {
			Component cm = childIndex.getSecond().getComponent(position);
			if (cm != null) {
				if (cm instanceof JLabel)
					((JLabel) cm).setText(label);
				else if (cm instanceof JToggleButton)
					((JToggleButton) cm).setText(label);
			}
		}
	}

	/**
	 * Disables/hides a control and its label by widget name.
	 *
	 * @param name widget name
	 */
	public final void hideControl(String name) {
		Optional.ofNullable(findByName(this, name)).ifPresent(c -> {
			final Component cp = c;
			cp.setEnabled(false);
			// a scrolled control is hidden through its scroll pane
			if (cp.getParent() instanceof JViewport) {
				// For a scrolled control the parent is the viewport, and the viewport's parent is
				// the scroll pane that gets hidden.
				cp.getParent().getParent().setVisible(false);
			} else
				cp.setVisible(false);
			// in any case, find the previous component: should be a label
			int position = locateInLayout(cp).getFirst() - 1;
			if (position >= 0) {
				Component cm = locateInLayout(cp).getSecond().getComponent(position);
				if (cm != null && (cm instanceof JLabel || cm instanceof JToggleButton))
					cm.setVisible(false);
			}
		});
	}

	/**
	 * Recursively collects fields, walking up the superclass chain so that
	 * inherited members are inspected before declared members.
	 *
	 * @param clazz target class
	 * @param list  accumulator
	 */
	private static void collectFields(Class<?> clazz, List<Field> list) {
		if (clazz == null)
			return;
		// The superclass is walked first so inherited fields are laid out and transferred before
		// declared ones.
		collectFields(clazz.getSuperclass(), list);
		list.addAll(Arrays.asList(clazz.getDeclaredFields()));
	}

	/**
	 * Returns the distinct fields of {@code clazz}, inherited first, filtered by {@code pred}.
	 *
	 * @param clazz target class
	 * @param pred  field selection predicate
	 * @return ordered list of matching fields
	 */
	private static List<Field> getFieldsMatching(Class<?> clazz, Predicate<Field> pred) {
		List<Field> list = new ArrayList<Field>();
		collectFields(clazz, list);
		list = list.stream().filter(pred).distinct().collect(Collectors.toList());
		return list;
	}

	/**
	 * Extracts the first generic type argument of a parameterized field.
	 *
	 * @param field field to inspect
	 * @return the first generic parameter, wrapped in {@link Optional}
	 */
	public static Optional<Class<?>> getGenericArgument(Field field) {
		if (field.getGenericType() instanceof ParameterizedType) {
			ParameterizedType aType = (ParameterizedType) field.getGenericType();
			Type[] fieldArgTypes = aType.getActualTypeArguments();
			if (fieldArgTypes.length > 0)
				return Optional.of((Class<?>) fieldArgTypes[0]);
		}
		return Optional.empty();
	}

	/**
	 * Resolves the element class of a field, unwrapping arrays of arrays and
	 * honoring java generics.
	 *
	 * @param field field to inspect
	 * @return the runtime element class (defaults to the field type)
	 */
	private static Class<?> getElementClass(Field field) {
		Class<?> classType = field.getType();
		if (classType.isArray()) {
			classType = classType.getComponentType();
			// One level of array nesting is unwrapped too, so double[][] gives double, and a
			// List<X> field gives X.
			if (classType.isArray())
				classType = (Class<?>) classType.getComponentType();
		} else {
			Optional<Class<?>> arrayType = getGenericArgument(field);
			if (arrayType.isPresent())
				classType = arrayType.get();
		}
		return classType;
	}

	/**
	 * @param buttonGroup button group to query
	 * @return zero-based index of the selected button, or the number of buttons if none is selected
	 */
	public static int getGroupSelectedIndex(ButtonGroup buttonGroup) {
		Enumeration<AbstractButton> members = buttonGroup.getElements();
		int itemIndex = 0;
		while (members.hasMoreElements()) {
			JToggleButton itemMember = (JToggleButton) members.nextElement();
			if (itemMember.isSelected())
				break;
			++itemIndex;
		}
		return itemIndex;
	}

	/**
	 * Selects the button at position {@code index} in the given group; all
	 * other buttons are deselected.
	 *
	 * @param buttonGroup button group to update
	 * @param index       zero-based position of the target button
	 */
	public static void selectGroupIndex(ButtonGroup buttonGroup, int index) {
		Enumeration<AbstractButton> members = buttonGroup.getElements();
		int itemIndex = 0;
		while (members.hasMoreElements()) {
			JToggleButton itemMember = (JToggleButton) members.nextElement();
			itemMember.setSelected(itemIndex == index);
			++itemIndex;
		}
	}

	/**
	 * Enumerates the constants of the field's enum type, skipping the
	 * {@link Data#key()} constant when one is declared. Used to fill combo
	 * boxes and lists flagged as nullable.
	 *
	 * @param <E>   enum type
	 * @param field field whose type is the iterated enum
	 * @param data  metadata carrying the key value
	 * @return stream of the enum values, with the {@code key()} value filtered
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Enum<E>> Stream<E> enumValues(Field field, Data data) {
		final Data ref = data;
		final Class<E> clz = (Class<E>) field.getType();
		return Arrays.stream(clz.getEnumConstants()).filter(
				e -> {
					// key must name a constant of the field's own enum type, or Enum.valueOf
					// throws.
					if (!ref.key().isEmpty() && e == Enum.valueOf(clz, ref.key())) {
						return false;
					}
					return true;
				});
	}

	/**
	 * Convenience overload that builds the entire form of {@code clazz}
	 * (recursive over nested {@link Ctrl#Indirect} fields) into this panel.
	 *
	 * @param clazz  class to render
	 * @param bundle resource bundle for label localization
	 */
	public final void createControls(Class<?> clazz, ResourceBundle bundle) {
		buildControls("", clazz, bundle, DataPanel.this);
	}

	/**
	 * Builds the controls for {@code clazz} into the supplied containers,
	 * choosing the container by {@link Data#span()} or, for enum constants
	 * implementing {@link Indexed}, by {@link Indexed#getIndex()}.
	 *
	 * @param clazz      class to render
	 * @param bundle     resource bundle for the labels
	 * @param containers target containers
	 */
	public static final void createControlsIn(Class<?> clazz, ResourceBundle bundle, Container... containers) {
		buildControls("", clazz, bundle, containers);
	}

	/**
	 * Builds the controls described by the field annotations in
	 * {@code clazz}, recursively descending into nested
	 * {@link Ctrl#Indirect} fields. Enum-keyed fields get one control per
	 * enum constant.
	 *
	 * @param prefix     concatenated parent name; empty for root call
	 * @param clazz      class to render
	 * @param bundle     resource bundle for labels
	 * @param containers target containers
	 */
	private static void buildControls(String prefix, Class<?> clazz, ResourceBundle bundle, Container... containers) {
		for (Field field : getFieldsMatching(clazz, f -> {
			if (f.getAnnotation(Data.class) != null)
				return true;
			return false;
		})) {
			final Field fd = field;
			Data data = fd.getAnnotation(Data.class);
			if (data.enumType() != Enum.class) {
				Class enumClass = data.enumType();
				List<Enum> enums = Arrays.asList((Enum[]) enumClass.getEnumConstants());
				// For readOnly fields the enum constants are laid out in reverse. Names still
				// carry the ordinal, so transferFields, which walks the constants forward, still
				// finds each control.
				if (data.readOnly()) {
					Collections.reverse(enums);
				}
				for (Enum k : enums) {
					// The key constant is skipped here, in transferFieldsWithPrefix and in
					// enumValues alike, so no control is built or looked up for it. key must name
					// a constant, or Enum.valueOf throws.
					if (!data.key().isEmpty() && k == Enum.valueOf(enumClass, data.key()))
						continue;
					buildControl(prefix, fd, bundle, k, containers);
				}
			} else
				buildControl(prefix, fd, bundle, null, containers);
		}
	}

	/**
	 * Builds one row of controls (or a nested group) for {@code field}. When
	 * {@code e} is provided, the field is one element of an enum-keyed family.
	 * Names follow the {@code prefix + field [_ ordinal]} convention so that
	 * {@link #findByName(Container, String)} can resolve the row later.
	 *
	 * @param prefix     parent group prefix
	 * @param fd         field to render
	 * @param bundle     resource bundle for labels
	 * @param e          enum constant for enum-keyed fields (or {@code null})
	 * @param containers target containers
	 */
	private static void buildControl(final String prefix, final Field fd, final ResourceBundle bundle, final Enum e, Container[] containers) {
		try {
			Field field;
			Data data = (field = fd).getAnnotation(Data.class);
			// the container index may come from the enum constant
			int index = data.span(), textAt = -1;
			Container currentContainer;
			String title = null;
			JComponent jctrl = null;
			// An enum constant implementing Indexed overrides span as the container index. A
			// negative index builds no control for that field or constant.
			if (e != null && Indexed.class.isAssignableFrom(e.getClass()))
				index = ((Indexed) e).getIndex();
			if (index < 0)
				return;
			currentContainer = containers[index];
			if (data.control() == Ctrl.Indirect) {
				if (e != null) {
					currentContainer.add(new JLabel()); // empty label
					currentContainer.add(new JLabel(bundle.getString(e.name())));
				}
				final Class<?> arrayType = getElementClass(field);
				// Nested controls are named from this field alone (plus "_" and the ordinal), not
				// from the outer prefix. applyField recurses with the same names, so the two must
				// change together. The container array is sliced so a nested span counts from the
				// current container.
				buildControls(field.getName() + (e == null ? "" : "_" + e.ordinal()), arrayType, bundle, Arrays.copyOfRange(containers, index, containers.length));
				return;
			} else {
				// In an enum family an explicit title is shown only once, on ordinal 0, and later
				// members get an empty title. Without a title, each member is labelled by its
				// constant's toString().
				if (e != null) {
					title = data.title();
					if (title.isEmpty())
						title = e.toString();
					else {
						if (e.ordinal() > 0)
							title = "";
						else if (bundle != null)
							title = bundle.getString(title);
					}
				} else {
					title = data.title();
					if (!title.isEmpty()) {
						if (bundle != null)
							title = bundle.getString(title);
					}
				}
				// The control class needs an accessible no-argument constructor.
				jctrl = data.control().clazz.newInstance();
				// Hidden controls stay on screen but cannot be edited. applyField skips disabled
				// controls and non-editable text components when writing to the model, so their
				// values are only displayed.
				if (data.hidden()) {
					if (jctrl instanceof JTextComponent)
						((JTextComponent) jctrl).setEditable(false);
					else
						jctrl.setEnabled(false);
				}
				// insert before the named control (and its label), otherwise append
				if (!data.mask().isEmpty()) {
					Component c = findByName(currentContainer, data.mask());
					int at = (textAt = locateInLayout(c).getFirst());
					if (at > 0) {
						Component cm = locateInLayout(c).getSecond().getComponent(at - 1);
						if (cm != null && (cm instanceof JLabel || cm instanceof JToggleButton))
							at = at - 1;
					}
					textAt = at;
				}
			}
			// A combo with a pattern gets a label and a SearchComboBox named prefix + field +
			// "_IN" in front of it, once per enum family.
			if (jctrl instanceof JComboBox && !data.pattern().isEmpty() && (e == null || e.ordinal() == 0)) {
				currentContainer.add(new JLabel(bundle == null ? data.pattern() : bundle.getString(data.pattern())), textAt);
				if (textAt >= 0)
					++textAt;
				// add the search control
				JComboBox searchCtrl = new SearchComboBox();
				searchCtrl.setName(prefix + field.getName() + "_IN");
				currentContainer.add(searchCtrl, textAt);
				if (textAt >= 0)
					++textAt;
			}
			if (data.control().clazz == BorderedToggleButton.class) {
				((BorderedToggleButton) jctrl).init(title, null);
			} else if (JToggleButton.class.isAssignableFrom(data.control().clazz)) {
				((JToggleButton) jctrl).setText(title); // check box or toggle button
			} else if (JPanel.class.isAssignableFrom(data.control().clazz)) {
				setTitledBorder(jctrl, title);
			} else {
				// Tables and inPane controls carry their title on the scroll pane border, so no
				// separate label is added for them.
				if (!title.isEmpty() && data.control().clazz != DataTable.class && !Arrays.asList(data.toggles()).contains(Toggle.inPane)) {
					// not a labeled checkbox, so add a separate label
					currentContainer.add(new JLabel(title), textAt);
					if (textAt >= 0)
						++textAt;
				}
			}
			boolean sbar = false;
			if (jctrl instanceof SelectableList) {
				SelectableList jlist = (SelectableList) jctrl;
				if (Arrays.asList(data.toggles()).contains(Toggle.toogle))
					jlist.setRenderMode(0);
				jlist.setBackground(currentContainer.getBackground());
				if (Arrays.asList(data.toggles()).contains(Toggle.horz)) {
					jlist.setVisibleRowCount(1);
					jlist.setLayoutOrientation(JList.HORIZONTAL_WRAP);
				}
				if (Arrays.asList(data.toggles()).contains(Toggle.selectAll)) {
					CheckList cl = (CheckList) jctrl;
					cl.installMouseListener();
				}
				if  (data.options().length > 0) {
					jlist.setModel(new SelectableListModel(Arrays.stream(data.options())
							.map(o -> new SelectableItem(bundle != null ? bundle.getString(o) : o))));
				} else if (data.nullable()) {
					jlist.setModel(new SelectableListModel(enumValues(field, data)
							.map(ek -> new SelectableItem(ek.toString()))));
				}
				// the list goes into a scroll pane when inPane is set
				if (Arrays.asList(data.toggles()).contains(Toggle.inPane))
					sbar = true;
			} else if (jctrl instanceof DataTable) {
				DataTable jtb = (DataTable) jctrl;
				sbar = true;
				// The viewport is maximum pixels wide by minimum pixels high, and is set only when
				// both are positive.
				if (data.minimum() > 0 && data.maximum() > 0)
					jtb.setPreferredScrollableViewportSize(new Dimension(data.maximum(), data.minimum()));
			} else if (jctrl instanceof JTextArea) {
				JTextArea jta = (JTextArea) jctrl;
				sbar = true;
				// For text areas, minimum is the row count and maximum the column count.
				if (data.minimum() > 0)
					jta.setRows(data.minimum());
				if (data.maximum() > 0)
					jta.setColumns(data.maximum());
				jta.setLineWrap(true);
			} else if (jctrl instanceof JTextField) {
				JTextField tf = (JTextField) jctrl;
				if (data.maximum() > 0)
					tf.setColumns(data.maximum());
			} else if (jctrl instanceof JComboBox) {
				JComboBox jb = (JComboBox) jctrl;
				if (data.options().length > 0) {
					jb.setModel(new ItemListModel(Arrays.stream(data.options())
							.map(o -> {
										if (bundle != null) {
											return bundle.getString(o);
										}
										return o;
									})
					));
				} else if (data.nullable()) { // constants of the field's enum type
					jb.setModel(new ItemListModel(enumValues(field, data).collect(Collectors.toList())));
				}
			}
			if (sbar) {
				JScrollPane sp = new JScrollPane(jctrl);
				currentContainer.add(sp, textAt);
				// tables and inPane lists carry the title on the scroll pane border
				if (!title.isEmpty() && (data.control().clazz == DataTable.class || Arrays.asList(data.toggles()).contains(Toggle.inPane)))
					setTitledBorder(sp, title);
			} else {
				currentContainer.add(jctrl, textAt);
			}
			// The name is set on the inner control, never on the scroll pane; findByName looks
			// through scroll panes to reach it.
			jctrl.setName(prefix + field.getName() + (e == null ? "" : "_" + e.ordinal()));
		} catch (InstantiationException | IllegalAccessException | SecurityException | IllegalArgumentException exc) {
			AppUtils.logError(exc);
		}
	}

	/*
	 * Formats a value for a text field; null gives an empty string.
	 */
	private static String formatValue(Object value, Enum e) {
		if (value instanceof RealPoint) {
			// Ordinal 0 selects x and higher ordinals y, so points need an enum constant.
			return Utils.formatDouble(((RealPoint) value).getComponent(e.ordinal() > 0));
		}
		if (value instanceof Point) {
			return Integer.toString(e.ordinal() > 0 ? ((Point) value).y : ((Point) value).x);
		}
		// Doubles are shown with three fixed decimals.
		if (value instanceof Double)
			return Utils.formatFixed((double) value, 3);
		if (value == null)
			return "";
		return value.toString();
	}

	/*
	 * Parses the text of the component and checks it against the optional
	 * lower and upper bounds.
	 */
	@SuppressWarnings("unchecked")
	private <E extends Comparable<E>> E parseValueInRange(Classes classId, JTextComponent tc, String pfx, String sfx) throws ValidationException, IllegalArgumentException, IllegalAccessException {
		String label = getLabelText((JComponent) tc);
		try {
			requireText(tc);
			String text = tc.getText();
			// The annotation's prefix and suffix are the lower and upper bounds, as text. An empty
			// bound yields null and leaves that end open. E.g. prefix "1", suffix "12" and text
			// "13" raise a RangeException for the upper bound. Text that does not parse gives the
			// nullNumber1 message naming the label.
			E iv = parseTypedNumber(text, classId, true),
					il = parseTypedNumber(pfx, classId, false),
					ih = parseTypedNumber(sfx, classId, false);
			if (il != null && iv.compareTo(il) < 0)
				throw new RangeException(false, label, formatValue(il, null));
			if (ih != null && iv.compareTo(ih) > 0)
				throw new RangeException(true, label, formatValue(ih, null));
			return iv;
		} catch (NumberFormatException | ParseException exn) {
			throw new ValidationException(MessageFormat.format(res.getString("nullNumber1"), label));
		}
	}

	/**
	 * Parses {@code text} as a number of the requested {@link Classes} type.
	 * An empty input yields {@code null} so optional ranges behave as open ends.
	 *
	 * @param <E>      result number type
	 * @param text     input text
	 * @param classId  numeric class id of the expected field
	 * @param grouped  whether a double is parsed with {@link Utils#parseDouble}
	 * @return the parsed number or {@code null} for empty input or other types
	 * @throws ParseException         if {@link Utils#parseDouble} rejects the input
	 * @throws NumberFormatException  if the text is not a number
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Comparable<E>> E parseTypedNumber(String text, Classes classId, boolean grouped) throws ParseException, NumberFormatException {
		if (!text.isEmpty()) {
			switch (classId) {
				case INTEGER:
					return (E) Integer.valueOf(text);
				case DOUBLE:
					// Only the edited value goes through Utils.parseDouble; the bounds from the
					// annotation use Double.valueOf.
					if (grouped)
						return (E) Double.valueOf(Utils.parseDouble(Utils.trimLeading(text)));
					else
						return (E) Double.valueOf(Utils.trimLeading(text));
				case SHORT:
					return (E) Short.valueOf(text);
				case BYTE:
					return (E) Byte.valueOf(text);
				default:
					return null;
			}
		}
		return null; // open extremes
	}

	/**
	 * Formats a discounts array as a {@code "x% + y%"} chain skipping near-zero entries.
	 *
	 * @param discounts array of percentage discounts
	 * @return formatted discount chain or {@code "0%"} if all entries are zero
	 */
	public static String formatDiscounts(double[] discounts) {
		// Entries nearly equal to zero are dropped, so {10, 0, 5} prints two terms joined by " +
		// ", and an all-zero or empty array prints "0%".
		String text = Arrays.stream(discounts).filter(v -> {
			if (Utils.nearlyEqual(v, 0.0))
				return false;
			return true;
		}).mapToObj(v -> Utils.formatDouble(v) + "%").collect(Collectors.joining(" + "));
		if (text.isEmpty())
			text = "0%";
		return text;
	}

	/**
	 * @param c JComponent descendant
	 * @return label preceding the component inside its parent, or {@code null}
	 */
	private static String getLabelText(JComponent c) {
		Couple<Integer, Container> childIndex;
		if ((childIndex = locateInLayout(c)).getFirst() <= 0)
			return null;
		int field = childIndex.getFirst() - 1;
		Component cm = childIndex.getSecond().getComponent(field);
		if (cm instanceof JLabel)
			return ((JLabel) cm).getText();
		if (cm instanceof JToggleButton)
			return ((JToggleButton) cm).getText();
		return null;
	}

	/**
	 * Checks a free-text value: rejects reserved characters and trims it.
	 *
	 * @param value raw text
	 * @return trimmed value when valid
	 * @throws ValidationException when the value contains forbidden characters or becomes empty
	 */
	public static String checkValidText(String value) throws ValidationException {
		// Rejects any of > < / # % ; * ' or backslash anywhere in the text. The trimmed text must
		// also be non-empty.
		if (value.matches(".*[></#%;\\*'\\\\]+.*"))
			throw new ValidationException(res.getString("Invalid_char"));
		value = value.trim();
		if (value.isEmpty())
			throw new ValidationException(res.getString("Invalid_char"));
		return value;
	}

	/**
	 * Raises a {@link ValidationException} naming the control label ("nullSelect1" vs "nullSelect").
	 *
	 * @param tb component whose preceding label names the message
	 * @throws ValidationException always
	 */
	private static void failNoSelection(JComponent tb) throws ValidationException {
		String label, msg;
		if ((label = getLabelText(tb)) != null)
			msg = MessageFormat.format(res.getString("nullSelect1"), label);
		else
			msg = res.getString("nullSelect");
		throw new ValidationException(msg);
	}

	/**
	 * Throws {@link ValidationException} when the text component is empty after trimming.
	 *
	 * @param tc component whose text is inspected
	 * @throws ValidationException when the trimmed text is empty
	 */
	public static void requireText(JTextComponent tc) throws ValidationException {
		String cp = "nullText";
		if (tc.getText().trim().isEmpty()) {
			String label, msg;
			if ((label = getLabelText(tc)) != null)
				msg = MessageFormat.format(res.getString(cp + "1"), label);
			else
				msg = res.getString(cp);
			throw new ValidationException(msg);
		}
	}

	/**
	 * Runs {@link TableModelSb#onEditStart(boolean)} on the table model; on a
	 * failure carrying a row, that row is selected.
	 *
	 * @param tb        table model being synchronised
	 * @param readValue flag passed on; when {@code true} an active edit is refused,
	 *                  when {@code false} the table is refreshed afterwards
	 * @throws ValidationException when editing is still active under {@code readValue}, or the model rejects it
	 */
	public final void syncTable(TableModelSb tb, boolean readValue) throws ValidationException {
		// A table whose cell is still being edited cannot be read back.
		if (readValue)
			if (tb.isEditing())
				throw new ValidationException(res.getString("saving"));
		try {
			tb.onEditStart(readValue);
		} catch (ValidationException v) {
			// A non-negative errorCode is the failing row; it is selected before the exception is
			// passed on.
			if (v.errorCode >= 0)
				tb.selectRow(v.errorCode);
			throw v;
		}
		if (!readValue)
			tb.fireTableDataChanged();
	}

	/**
	 * Throws the "no selection" {@link ValidationException} for the named widget, if it exists.
	 *
	 * @param name widget name
	 * @throws ValidationException when the widget exists
	 */
	public final void requireSelection(String name) throws ValidationException {
		Component c = findByName(this, name);
		if (c != null)
			failNoSelection((JComponent) c);
	}

	/**
	 * Reads a public int field of the current {@link AppFrame} instance by name.
	 * Used by {@link #applyField} to resolve {@link Data#groupName()}.
	 *
	 * @param name field name on the current app frame instance
	 * @return the int field value, 0 if not found or not readable
	 */
	private static int readAppIntField(String name) {
		// Only public fields of the frame, inherited ones included, can be read. Any failure is
		// logged and 0 is returned.
		try {
			AppFrame frame = AppFrame.getInstance();
			Class<?> clazz = frame.getClass();
			Field field;
			if ((field = clazz.getField(name)) == null)
				return 0;
			field.setAccessible(true);
			return field.getInt(frame);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException exc) {
			AppUtils.logError(exc);
			return 0;
		}
	}

	// we need the container and index, not the control, to know which label precede it and if a label at all
	// return this info as couple, indx 0 = child index (or -1 if not found), indx 1 is container
	/**
	 * @param component control whose layout position is sought
	 * @return {@code (index, container)}, or {@code (-1, container)} if the control is not found
	 */
	private static Couple<Integer, Container> locateInLayout(Component component) {
		Container container;
		// A control inside a scroll pane is located by the scroll pane's position in its
		// container. This way the label found before it is the one added before the scroll pane.
		if ((container = component.getParent()) instanceof JViewport) {
			container = (Container) (component = container.getParent()).getParent();
		}
		Component[] cl = container.getComponents();
		final Component tc = component;
		return new Couple(IntStream.range(0, cl.length).filter(i -> {
			if (cl[i] == tc)
				return true;
			return false;
		}).findFirst().orElse(-1), container);
	}

	/*
	 * lookup a component by name utility method
	 */
	public static Component findByName(Container parent, String name) {
		for (Component subc : parent.getComponents()) {
			if (name.equals(subc.getName()))
				return subc;
			else {
				// A control wrapped in a scroll pane is matched through its viewport view. The
				// search is depth-first and returns the first match, so names must be unique
				// within the panel.
				if (subc instanceof JScrollPane && name.equals(((JScrollPane) subc).getViewport().getView().getName()))
					return ((JScrollPane) subc).getViewport().getView();
				Component lookup = null;
				if ((subc instanceof Container) && (lookup = findByName((Container) subc, name)) != null)
					return lookup;
			}
		}
		return null;
	}

	private void applyField(String prefix, boolean setValue, Field field, final Object pmodel, final Enum e) throws IllegalArgumentException, IllegalAccessException, ValidationException, NoSuchMethodException, InvocationTargetException {
		Data data = field.getAnnotation(Data.class);
		field.setAccessible(true);
		// An Indirect field holds a nested object, or, with an enum key, an array or list of them
		// indexed by ordinal. The value must be non-null.
		if (data.control() == Ctrl.Indirect) {
			// the field holds a nested object whose own fields are transferred
			Object child = field.get(pmodel);
			if (e == null) {
				transferFieldsWithPrefix(field.getName(), setValue, child);
			} else {
				// one nested object per enum constant, taken from an array or a list
				if (field.getType().isArray())
					transferFieldsWithPrefix(field.getName() + "_" + e.ordinal(), setValue, Array.get(child, e.ordinal()));
				else
					transferFieldsWithPrefix(field.getName() + "_" + e.ordinal(), setValue, ((List<?>) child).get(e.ordinal()));
			}
		} else {
			// compute the name with optional ordinal suffix
			Component c = findByName(this, prefix + field.getName() + (e == null ? "" : "_" + e.ordinal()));
			if (c == null)
				return;
			// Disabled controls are never read back into the model.
			if (setValue && !c.isEnabled())
				return;
			Class<?> classType = getElementClass(field);
			Classes classId = FieldsInfo.Classes.fromClass(classType);
			if (c instanceof JComboBox) {
				JComboBox b = (JComboBox) c;
				if (setValue) {
					// An editable combo with no selected index is resolved from its editor text.
					// With an ItemListModel the text must match a model entry, or a
					// ValidationException is raised. Empty text clears the selection so that a
					// required check below can reject it.
					if (b.getSelectedIndex() < 0) {
						if (b.isEditable()) {
							String item = (String) b.getEditor().getItem();
							b.setPopupVisible(false);
							if (item != null && !item.isEmpty()) {
								ComboBoxModel model = b.getModel();
								if (model instanceof ItemListModel) {
									Object li = ((ItemListModel) model).lookup(item);
									if (li == null)
										throw new ValidationException(getLabelText(b) != null ? MessageFormat.format(res.getString("Value_exists1"), getLabelText(b)) : res.getString("Value_exists"));
									b.setSelectedItem(li);
								}
							} else
								b.setSelectedItem(null);
						}
					}
					int index = b.getSelectedIndex();
					Object icl = b.getSelectedItem();
					if (icl == null && data.required())
						failNoSelection(b);
					// convert methods can adapt the field that is int to string and so on
					if (icl instanceof ListItem) {
						if (Arrays.asList(data.methods()).contains(MethodType.fromTo)) {
							Method m;
							icl = (m = pmodel.getClass().getMethod("to" + Utils.capitalize(field.getName()), ListItem.class)).invoke(pmodel, icl);
						} else
							icl = ((ListItem) icl).value;
						// the previous conversion has general nature
						classId = FieldsInfo.Classes.OTHER;
					}
					// For integral fields the combo stores the selected position, not the item, so
					// the list order is the encoding and no selection gives -1. BOOL treats any
					// position above 0 as true, so entry 0 must be the "false" choice.
					switch (classId) {
						case INTEGER:
							field.setInt(pmodel, index);
							break;
						case SHORT:
							field.setShort(pmodel, (short) index);
							break;
						case BYTE:
							field.setByte(pmodel, (byte) index);
							break;
						case BOOL:
							if (e == null)
								field.setBoolean(pmodel, index > 0);
							else if (field.getType().isArray())
								Array.setBoolean(field.get(pmodel), e.ordinal(), index > 0);
							else
								((List<Boolean>) field.get(pmodel)).set(e.ordinal(), index > 0);
							break;
						default:
							// A BitSet field keyed by an enum keeps one bit per constant; a combo
							// position above 0 sets the bit.
							if (classType == BitSet.class && e != null) { // true for each set enum index
								BitSet binset = (BitSet) field.get(pmodel);
								binset.set(e.ordinal(), index > 0);
							} else {
								if (e == null)
									field.set(pmodel, icl);
								else {
									// For RealPoint and Point, ordinal 0 is x and any higher
									// ordinal is y.
									if (classType == RealPoint.class)
										((RealPoint) field.get(pmodel)).setComponent(e.ordinal() > 0, (Double) icl);
									else if (classType == Point.class) {
										Point p = (Point) field.get(pmodel);
										if (e.ordinal() > 0)
											p.y = (int) icl;
										else
											p.x = (int) icl;
									} else if (field.getType().isArray())
										Array.set(field.get(pmodel), e.ordinal(), icl);
									else
										((List<Object>) field.get(pmodel)).set(e.ordinal(), icl);
								}
							}
							break;
					}
				} else {
					// The dependent combo receives the field value before the model size is
					// checked.
					if (b instanceof DependentComboBox)
						((DependentComboBox) b).setInput(field.get(pmodel));
					ComboBoxModel model = b.getModel();
					if (model.getSize() == 0) // empty model: nothing to select
						return;
					// Lists of ListItem are selected by value, so the integral cases that select
					// by position must not apply to them.
					if (model instanceof ItemListModel && ((ItemListModel) model).getElementAt(0) instanceof ListItem)
						classId = FieldsInfo.Classes.OTHER;
					switch (classId) {
						case INTEGER:
						case SHORT:
						case BYTE:
							// The int field is the selected position; getInt widens short and byte
							// fields.
							b.setSelectedIndex(field.getInt(pmodel));
							break;
						case BOOL:
							boolean checked = false;
							if (e == null)
								checked = field.getBoolean(pmodel);
							else if (field.getType().isArray())
								checked = Array.getBoolean(field.get(pmodel), e.ordinal());
							else
								checked = (boolean) ((List<Object>) field.get(pmodel)).get(e.ordinal());
							// Position 1 means true and 0 false, matching the control-to-model
							// rule.
							b.setSelectedIndex(checked ? 1 : 0);
							break;
						default:
							if (classType == BitSet.class && e != null) { // true for each set enum index
								BitSet binset = (BitSet) field.get(pmodel);
								b.setSelectedIndex(binset.get(e.ordinal()) ? 1 : 0);
							} else {
								Object index = null;
								if (e == null)
									index = field.get(pmodel);
								else if (classType == RealPoint.class)
									index = ((RealPoint) field.get(pmodel)).getComponent(e.ordinal() > 0);
								else if (classType == Point.class) {
									Point p = (Point) field.get(pmodel);
									index = e.ordinal() > 0 ? p.y : p.x;
								} else if (field.getType().isArray())
									index = Array.get(field.get(pmodel), e.ordinal());
								else
									index = ((List<Object>) field.get(pmodel)).get(e.ordinal());
								// With fromTo, the value from from<Field>() replaces the one read
								// above, even on enum-keyed rows.
								if (Arrays.asList(data.methods()).contains(MethodType.fromTo)) {
									index = (pmodel.getClass().getMethod("from" + Utils.capitalize(field.getName()))).invoke(pmodel);
								}
								b.setSelectedItem(index);
								// A required, non-editable combo whose value matched no entry
								// falls back to entry 0, so the next transfer to the model does
								// not fail its required check.
								if (data.required() && (!b.isEditable()) && b.getSelectedItem() == null && b.getModel().getSize() > 0)
									b.setSelectedIndex(0);
							}
							break;
					}
				}
			} else if (c instanceof JPasswordField) {
				JPasswordField pw = (JPasswordField) c;
				if (!setValue) {
					// The stored password is never shown; the field is always cleared on load.
					pw.setText("");
				} else {
					if (data.required())
						requireText(pw);
					field.set(pmodel, new String(pw.getPassword()));
				}
			} else if (c instanceof JTextComponent) {
				JTextComponent tc = (JTextComponent) c;
				String text;
				int index = -1, boolIn = -1;
				if (e != null)
					index = e.ordinal();
				if (!data.groupName().isEmpty())
					boolIn = readAppIntField(data.groupName());
				// Picks the slot the text belongs to. Without an enum constant, the group value
				// from the app frame becomes the list or array index. With both, the group value
				// picks the outer array and the ordinal the inner slot, e.g. group value 2 and
				// ordinal 1 address field[2][1]. With neither, index stays -1 and the whole field
				// is written.
				if (index < 0) {
					index = boolIn;
					boolIn = -1;
				}
				if (setValue) {
					// Non-editable text components are display only.
					if (!tc.isEditable())
						return;
					if (data.multiline()) {
						double[] vit;
						if (e != null)
							vit = (double[]) Array.get(field.get(pmodel), e.ordinal());
						else
							vit = (double[]) field.get(pmodel);
						requireText(tc);
						// The text is a "+"-separated chain, the inverse of formatDiscounts.
						// Having more parts than array slots is rejected before anything is
						// written. Otherwise the array is zeroed first, so "10+5" into a double[3]
						// yields {10, 5, 0}.
						String[] sv = (text = tc.getText()).split("\\+");
						if (sv.length > vit.length)
							throw new ValidationException(res.getString("InvDiscount"));
						try {
							Arrays.fill(vit, 0.0);
							for (int vi = 0; vi < sv.length; ++vi)
								vit[vi] = Utils.parseDouble(sv[vi]);
						} catch (ParseException excp) {
							throw new ValidationException(excp.getMessage());
						}
					} else {
						switch (classId) {
							case INTEGER:
							case DOUBLE:
							case SHORT:
							case BYTE:
								Number v = 0;
								// asToggle numbers go through to<Field>(String) only with fromTo;
								// otherwise 0 is written.
								if (data.asToggle()) {
									requireText(tc);
									if (Arrays.asList(data.methods()).contains(MethodType.fromTo)) {
										Method m;
										v = (Number) (m = pmodel.getClass().getMethod("to" + Utils.capitalize(field.getName()), String.class)).invoke(pmodel, tc.getText());
									}
								} else {
									v = (Number) parseValueInRange(classId, tc, data.prefix(), data.suffix());
									if (Arrays.asList(data.methods()).contains(MethodType.fromTo)) {
										Method m;
										v = (Number) (m = pmodel.getClass().getMethod("to" + Utils.capitalize(field.getName()), field.getType())).invoke(pmodel, v);
									}
								}
								// With getSet, set<Field>(fieldType) receives the value and any
								// index is ignored.
								if (!Arrays.asList(data.methods()).contains(MethodType.getSet)) {
									if (index < 0)
										field.set(pmodel, v);
									else if (field.getType().isArray())
										if (boolIn < 0)
											Array.set(field.get(pmodel), index, v);
										else
											Array.set(Array.get(field.get(pmodel), boolIn), index, v);
									else
										((List<Object>) field.get(pmodel)).set(index, v);
								} else {
									Method m = pmodel.getClass().getMethod("set" + Utils.capitalize(field.getName()), field.getType());
									m.invoke(pmodel, v);
								}
								break;
							case RPOINT:
								((RealPoint) field.get(pmodel)).setComponent(index > 0, ((Double) parseValueInRange(Classes.DOUBLE, tc, data.prefix(), data.suffix())).doubleValue());
								break;
							case POINT:
								Point p = (Point) field.get(pmodel);
								int value = (Integer) parseValueInRange(Classes.INTEGER, tc, data.prefix(), data.suffix());
								if (index == 0)
									p.x = value;
								else
									p.y = value;
								break;
							default:
								if (data.required())
									requireText(tc);
								text = tc.getText();
								if (!data.helpText().isEmpty()) {
									// This is the same character set as checkValidText plus "?". A
									// helpText other than "#" adds its own characters to the
									// forbidden set.
									if (text.matches(".*[></#%;\\?\\*'\\\\]+.*"))
										throw new ValidationException(res.getString("Invalid_char"));
									if (!"#".equals(data.helpText()))
										for (char ch : data.helpText().toCharArray())
											if (text.indexOf(ch) >= 0)
												throw new ValidationException(res.getString("Invalid_char"));
									text = text.trim();
									if (text.isEmpty())
										throw new ValidationException(res.getString("Invalid_char"));
								}
								if (!Arrays.asList(data.methods()).contains(MethodType.getSet)) {
									if (index < 0)
										field.set(pmodel, text);
									else if (field.getType().isArray())
										if (boolIn < 0)
											Array.set(field.get(pmodel), index, text);
										else
											Array.set(Array.get(field.get(pmodel), boolIn), index, text);
									else
										((List<Object>) field.get(pmodel)).set(index, text);
								} else {
									Method m = pmodel.getClass().getMethod("set" + Utils.capitalize(field.getName()), String.class);
									m.invoke(pmodel, text);
								}
								break;
						}
					}
				} else {
					if (Arrays.asList(data.methods()).contains(MethodType.getSet)) {
						// With getSet, the getter supplies the displayed value and no array or
						// list index is applied.
						Method m = pmodel.getClass().getMethod("get" + Utils.capitalize(field.getName()), null);
						text = formatValue(m.invoke(pmodel), e);
					} else if (data.multiline()) {
						double[] vit;
						if (e != null)
							vit = (double[]) Array.get(field.get(pmodel), e.ordinal());
						else
							vit = (double[]) field.get(pmodel);
						text = formatDiscounts(vit);
					} else {
						Object bv;
						if (Arrays.asList(data.methods()).contains(MethodType.fromTo)) {
							Method fromTo = pmodel.getClass().getMethod("from" + Utils.capitalize(field.getName()));
							bv = fromTo.invoke(pmodel);
						} else
							bv = field.get(pmodel);
						if (index >= 0 && bv != null) {
							if (field.getType().isArray())
								if (boolIn < 0)
									bv = Array.get(bv, index);
								else
									bv = Array.get(Array.get(bv, boolIn), index);
							else //one or many
							if (bv instanceof RealPoint)
								bv = ((RealPoint) bv).getComponent(index > 0);
							else if (bv instanceof Point) {
								Point p = (Point) bv;
								bv = index > 0 ? p.y : p.x;
							} else
								bv = ((List<Object>) bv).get(index);
						}
						text = formatValue(bv, e);
					}
					tc.setText(text);
					// The tooltip repeats the text so long values can be read in full.
					tc.setToolTipText(text);
				}
			} else if (c instanceof JToggleButton) { //no enum on checkboxes
				JToggleButton tb = (JToggleButton) c;
				if (!setValue)
					tb.setSelected(field.getBoolean(pmodel));
				else
					field.setBoolean(pmodel, tb.isSelected());
			} else if (c instanceof StorageChooser) {
				StorageChooser sic = (StorageChooser) c;
				if (!setValue)
					sic.setValue((StorageItem) field.get(pmodel));
				else
					field.set(pmodel, sic.getValue());
			} else if (c instanceof DatePicker) {
				DatePicker datep = (DatePicker) c;
				if (!setValue) {
					LocalDate value = (LocalDate) field.get(pmodel);
					// A null date leaves the picker as it is.
					Optional.ofNullable(value).ifPresent(d -> datep.setDate(d));
				} else
					field.set(pmodel, datep.getDate());
			} else if (c instanceof EditorWidget) {
				EditorWidget ec = (EditorWidget) c;
				if (!setValue) {
					String path = (String) field.get(pmodel);
					// Backslashes are shown as forward slashes, and null shows as an empty path.
					ec.setPath(path == null ? "" : path.replaceAll("\\\\", "/"));
				} else
					field.set(pmodel, ec.getField());
			} else if (c instanceof FontPicker) {
				FontPicker fp = (FontPicker) c;
				if (setValue) {
					if (e == null)
						field.set(pmodel, fp.getValue());
					else if (field.getType().isArray())
						Array.set(field.get(pmodel), e.ordinal(), fp.getValue());
					else
						((List<Object>) field.get(pmodel)).set(e.ordinal(), fp.getValue());
				} else {
					if (e == null)
						fp.setValue((String) field.get(pmodel));
					else if (field.getType().isArray())
						fp.setValue((String) Array.get(field.get(pmodel), e.ordinal()));
					else
						fp.setValue((String) ((List<Object>) field.get(pmodel)).get(e.ordinal()));
				}
			} else if (c instanceof CheckList) {
				CheckList cl = (CheckList) c;
				switch (classId) {
					case INTEGER:
					case SHORT:
					case BYTE:
						// Integral fields hold the checked items as a bit mask. The result is
						// stored only when setValue is true.
						int selectionMask = cl.selectionMask(((Number) field.get(pmodel)).intValue(), setValue);
						if (setValue) {
							if (selectionMask == 0 && (data.required()))
								failNoSelection(cl);
							switch (classId) {
								case INTEGER:
									field.setInt(pmodel, selectionMask);
									break;
								case SHORT:
									field.setShort(pmodel, (short) selectionMask);
									break;
								case BYTE:
									field.setByte(pmodel, (byte) selectionMask);
									break;
								default:
									break;
							}
						}
						break;
					default:
						BitSet bits;
						Object mo;
						if ((mo = field.get(pmodel)) instanceof BitSet)
							bits = (BitSet) mo;
						else {
							// A field that is not a BitSet is taken as a list of item names. Each
							// name is matched to an item by its toString().
							bits = new BitSet();
							// the field is a list of item names: mark the listed items for display
							if (!setValue)
								for (int us = 0; us < cl.getModel().getSize(); us++) {
									Selectable s = (Selectable) cl.getModel().getElementAt(us);
									if (((List<String>) mo).contains(s.toString()))
										bits.set(us);
								}
						}
						cl.setSelectionBits(bits, setValue);
						if (setValue) {
							if (bits.cardinality() == 0 && data.required())
								failNoSelection(cl);
							// copy back the item names when the field is a list
							if (bits != mo) {
								((List<String>) mo).clear();
								((List<String>) mo).addAll(bits.stream().mapToObj(i -> cl.getModel().getElementAt(i).toString()).collect(Collectors.toList()));
							}
						}
						break;
				}
			} else if (c instanceof RadioList) {
				RadioList rb = (RadioList) c;
				if (setValue) {
					int index = rb.findSelectedIndex();
					switch (classId) {
						case INTEGER:
							field.setInt(pmodel, index);
							break;
						case SHORT:
							field.setShort(pmodel, (short) index);
							break;
						case BYTE:
							field.setByte(pmodel, (byte) index);
							break;
						case ENUM:
							// The selected position indexes the enum's constants, so the radio
							// list must follow declaration order.
							field.set(pmodel, field.getType().getEnumConstants()[index]);
							break;
						default:
							break;
					}
				} else {
					// Enum fields select by ordinal; integral fields select by their value.
					rb.select(classId == Classes.ENUM ? ((Enum) field.get(pmodel)).ordinal() : ((Number) field.get(pmodel)).intValue());
				}
			} else if (c instanceof DataTable) {
				DataTable jtb = (DataTable) c;
				TableModelSb ym = (TableModelSb) jtb.getModel();
				// The field must be a non-null List. On save it is cleared and refilled in place,
				// not replaced.
				List<Object> rows = (List<Object>) field.get(pmodel);
				// A required table needs at least one row in its model.
				if (setValue && data.required() && ym.getRows().isEmpty())
					failNoSelection(jtb);
				// asToggle tables are loaded from the model but never written back.
				if (data.asToggle()) {
					if (!setValue)
						ym.setRows(rows);
					// nothing to do in the update direction
				} else {
					Function mapper = Function.identity();
					if (Arrays.asList(data.methods()).contains(MethodType.fromTo)) {
						// With fromTo, to<Field>() or from<Field>() takes no parameters and
						// returns the row mapper. Null rows produced while loading are dropped.
						Method m = pmodel.getClass().getMethod((setValue ? "to" : "from") + Utils.capitalize(field.getName()));
						mapper = (Function) m.invoke(pmodel);
					}
					if (setValue) {
						// update rows values with the model list
						rows.clear();
						rows.addAll((List<Object>) ym.getRows().stream().map(mapper).collect(Collectors.toList()));
					} else {
						ym.replaceRows(rows.stream().map(mapper).filter(Objects::nonNull));
					}
				}
			}
		}
	}

	/**
	 * Transfers the values of the {@link Data}-annotated fields of
	 * {@code pmodel} between the model and the controls of this panel,
	 * inherited fields first. {@link Ctrl#Indirect} fields are recursed into;
	 * enum-keyed fields use the control names {@code field + "_" + ordinal}.
	 *
	 * @param setValue  {@code true} for control→model transfer, {@code false} for model→control
	 * @param pmodel    target/source model
	 * @param filterBy  optional field-name allow-list; empty array means "all"
	 * @throws ValidationException when a control value fails validation
	 */
	public final void transferFields(boolean setValue, final Object pmodel, String... filterBy) throws ValidationException {
		transferFieldsWithPrefix("", setValue, pmodel, filterBy);
	}

	/**
	 * Same contract as {@link #transferFields(boolean, Object, String...)}
	 * with a prefix prepended to every control name; used by the nested-Indirect
	 * recursion path.
	 *
	 * @param prefix    parent group prefix (empty for the root transfer)
	 * @param setValue  {@code true} for control→model transfer
	 * @param pmodel    target/source model
	 * @param filterBy  optional field-name allow-list; empty array means "all"
	 * @throws ValidationException when a control value fails validation
	 */
	public final void transferFieldsWithPrefix(String prefix, boolean setValue, final Object pmodel, String... filterBy) throws ValidationException {
		for (Field field : getFieldsMatching(pmodel.getClass(), f -> {
			if (f.getAnnotation(Data.class) != null)
				return true;
			return false;
		})) {
			// The filter applies only at this level. Nested Indirect objects are transferred with
			// all their fields.
			if (filterBy.length > 0 && !Arrays.asList(filterBy).contains(field.getName()))
				continue;
			Data data = field.getAnnotation(Data.class);
			// Reflection failures are logged and the loop goes on to the next field. A
			// ValidationException stops the transfer at the first failing field, with earlier
			// fields already written.
			try {
				Class et;
				if ((et = data.enumType()) != Enum.class) {
					for (Enum e : (Enum[]) et.getEnumConstants()) {
						if (!data.key().isEmpty() && e == Enum.valueOf(et, data.key()))
							continue;
						applyField(prefix, setValue, field, pmodel, e);
					}
				} else
					applyField(prefix, setValue, field, pmodel, null);
			} catch (IllegalArgumentException | IllegalAccessException | NoSuchMethodException | InvocationTargetException exc) {
				AppUtils.logError(exc);
			}
		}
	}

	/**
	 * Names of the fields of {@code target} that differ from the snapshot taken by {@link #takeSnapshot(Object)}.
	 *
	 * @param target object to compare
	 * @return names of the changed fields, or null when no snapshot was taken
	 */
	public final Set<String> getChangedFields(Object target) {
		if (snapshot == null) return null;
		return snapshot.entrySet().stream().filter((e) -> {
			try {
				e.getKey().setAccessible(true);
				// deepEquals compares arrays by content, so a copied array with equal elements
				// does not count as changed.
				return !Objects.deepEquals(e.getKey().get(target), e.getValue().orElse(null));
			} catch (IllegalArgumentException | IllegalAccessException ex) {
				AppUtils.logError(ex);
				return false;
			}
		}).map((e) -> e.getKey().getName()).collect(Collectors.toSet());
	}

	/**
	 * Restores the values of the snapshot into {@code target}.
	 *
	 * @param target object to restore
	 */
	public final void restoreSnapshot(Object target) {
		if (snapshot == null) return;
		snapshot.forEach((t, u) -> {
			try {
				t.setAccessible(true);
				// The value is copied again so the object does not share a restored array, point
				// or bit set with the snapshot.
				t.set(target, copyValue(u.orElse(null)));
			} catch (IllegalArgumentException | IllegalAccessException ex) {
				AppUtils.logError(ex);
			}
		});
	}

	private Map<Field, Optional<Object>> snapshot;

	/*
	 * Copies arrays (element by element), points and bit sets; other values are returned as they are.
	 */
	private static Object copyValue(Object v) {
		// Arrays are copied recursively, e.g. a double[][] gets new inner arrays. Other objects
		// inside arrays stay shared.
		if (v instanceof Point)
			return ((Point) v).clone();
		if (v instanceof BitSet)
			return ((BitSet) v).clone();
		if (v != null && v.getClass().isArray()) {
			int n = Array.getLength(v);
			Object c = Array.newInstance(v.getClass().getComponentType(), n);
			for (int i = 0; i < n; i++)
				Array.set(c, i, copyValue(Array.get(v, i)));
			return c;
		}
		return v;
	}
	private Object fromObject;

	/**
	 * Keeps the current values of the @Data fields of {@code fromObject} for a later comparison.
	 *
	 * @param fromObject object to remember
	 */
	public final void takeSnapshot(Object fromObject) {
		this.fromObject = fromObject;
		// Values are wrapped in Optional because Collectors.toMap rejects null values. Arrays,
		// points and bit sets are copied so later edits to the object do not reach the snapshot.
		// Lists are copied into a new list holding the same elements.
		snapshot = getFieldsMatching(fromObject.getClass(), (f) -> f.getAnnotation(Data.class) != null).stream().collect(
				Collectors.toMap(Function.identity(), (f) -> {
					try {
						f.setAccessible(true);
						Object v = f.get(fromObject);
						if (v == null) return Optional.empty();
						// Primitive values arrive boxed and need no copy.
						if (f.getType().isPrimitive()) return Optional.of(v);
						if (List.class.isAssignableFrom(f.getType()))
							return Optional.of(((List<?>) v).stream().collect(Collectors.toList()));
						return Optional.ofNullable(copyValue(v));
					} catch (IllegalArgumentException | IllegalAccessException ex) {
						AppUtils.logError(ex);
					}
					return Optional.empty();
				}));
	}

	/** Loads the stored settings into the object of the last snapshot. */
	public final void loadSettings() {
		// Fills the object passed to the last takeSnapshot.
		applySettings(fromObject);
	}

	/**
	 * Fills the @Data fields with a {@code group} key from the application settings.
	 *
	 * @param fromObject object with annotated fields
	 */
	public static void applySettings(Object fromObject) {
		getFieldsMatching(fromObject.getClass(), (f) -> f.getAnnotation(Data.class) != null).forEach((f) -> {
			Data ctrl = f.getAnnotation(Data.class);
			// group is the settings key and description the default, as text. visible chooses
			// which store of the app frame is used. Fields without a group are left untouched.
			final String key = ctrl.group();
			final String defValue = ctrl.description();
			if (!key.isEmpty()) {
				try {
					Classes type = Classes.fromClass(getElementClass(f));
					Parameters params = AppFrame.getInstance().getStore(ctrl.visible());
					f.setAccessible(true);
					switch (type) {
					case INTEGER:
						// A non-empty description must be an integer string here.
						f.setInt(fromObject, params.getInt(key, defValue.isEmpty() ? 0 : Integer.parseInt(defValue)));
						break;
					case DOUBLE:
						Object obj = params.get(key);
						// Doubles have no default; a missing key gives 0.
						f.setDouble(fromObject, obj == null ? 0d : (double) obj);
						break;
					case BOOL:
						f.setBoolean(fromObject, params.getBoolean(key, defValue.isEmpty() ? false : Boolean.parseBoolean(defValue)));
						break;
					default:
						if (getElementClass(f) == StorageItem.class)
							f.set(fromObject, Optional.ofNullable(params.getString(key)).map((n) -> FileStorageFactory.getInstance().itemAt(n)).orElse(null));
						else if (getElementClass(f) == String.class)
							f.set(fromObject, params.getString(key));
						break;
					}
				} catch (IllegalArgumentException | IllegalAccessException ex) {
					AppUtils.logError(ex);
				}
			}
		});
	}

	/**
	 * Stores the @Data fields with a {@code group} key in the application settings.
	 *
	 * @return true if fields marked {@code visible} (user settings) were stored
	 */
	public final boolean saveSettings() {
		// Saves the object passed to the last takeSnapshot.
		final Object fromObject = this.fromObject;
		AtomicBoolean userSave = new AtomicBoolean();
		getFieldsMatching(fromObject.getClass(), (f) -> f.getAnnotation(Data.class) != null).forEach((f) -> {
			Data ctrl = f.getAnnotation(Data.class);
			final String key = ctrl.group();
			if (!key.isEmpty()) {
				try {
					Classes type = Classes.fromClass(getElementClass(f));
					boolean visible = ctrl.visible();
					// The result is true once any visible field with a group key is met.
					if (visible) userSave.set(true);
					Parameters params = AppFrame.getInstance().getStore(visible);
					f.setAccessible(true);
					switch (type) {
					case INTEGER:
						params.setInt(key, f.getInt(fromObject));
						break;
					case DOUBLE:
						params.put(key, f.getDouble(fromObject));
						break;
					case BOOL:
						params.put(key, f.getBoolean(fromObject));
						break;
					default:
						if (getElementClass(f) == StorageItem.class)
							params.put(key, Optional.ofNullable((StorageItem) f.get(fromObject)).map((val) -> val.description()).orElse(null));
						else if (getElementClass(f) == String.class)
							params.put(key, (String) f.get(fromObject));
						break;
					}
				} catch (IllegalArgumentException | IllegalAccessException ex) {
					AppUtils.logError(ex);
				}
			}
		});
		return userSave.get();
	}
}
