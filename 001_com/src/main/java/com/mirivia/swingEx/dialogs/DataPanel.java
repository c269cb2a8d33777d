/*
 * Builds Swing controls from fields that carry the Data annotation, then copies values between
 * those controls and an object in either direction. buildControls and buildControlsIn walk the
 * annotated fields and pick a component class from controlTypes. They place an optional label, the
 * control and sometimes a scroll pane into a chosen container. Each control is named from a
 * prefix, the field name and, for enum-expanded fields, "_" plus the constant's ordinal.
 * transferObject later finds controls by rebuilding those names, so it must run on a panel built
 * from the same class. takeSnapshot records field copies and the source object; getChangedFields,
 * restoreSnapshot, loadSettings and saveSettings all depend on it having run.
 */
package com.mirivia.swingEx.dialogs;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.json.ContainerIndexed;
import com.mirivia.json.ReflectUtils;
import com.mirivia.storage.FileStorageFactory;
import com.mirivia.storage.StorageFile;
import com.mirivia.swingEx.BusyIndicator;
import com.mirivia.swingEx.StorageChooser;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.checklist.AbstractCheckList;
import com.mirivia.swingEx.checklist.CheckBoxList;
import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.CheckListModel;
import com.mirivia.swingEx.checklist.RadioList;
import com.mirivia.swingEx.checklist.SimpleCheckItem;
import com.mirivia.swingEx.buttons.TooltipToggleButton;
import com.mirivia.swingEx.font.FontField;
import com.mirivia.swingEx.calendar.DatePicker;
import com.mirivia.swingEx.combo.DependentComboBox;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.combo.SelectableItem;
import com.mirivia.swingEx.dialogs.Data.MethodType;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.FieldsInfo.Classes;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Parameters;
import com.mirivia.utils.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Панель связанных данных.<p>
 * Возможности:
 * <ul>
 *  <li> Построение по структуре класса с использованием аннотации Data
 *  <li> Двустороннее связывание по аннотации Data
 *  <li> Проверка значений при передаче с выдачей сообщений об ошибках
 *  <li> Отслеживание изменений относительно сохраненного состояния
 * </ul>
 */
public class DataPanel extends JPanel {
	/**
	 * Supplies the error texts (nullText, nullSelect, nullNumber1, Value_exists, Invalid_char and
	 * others) used during validation. In buildFields and buildField a parameter with the same name
	 * shadows it, so labels there come from the caller's bundle and not from this one.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle("com.mirivia.utils.Res");
	/**
	 * Maps each Data.Ctrl to the component class that buildField instantiates. Indirect maps to
	 * null because such fields create no component of their own and recurse into a nested class
	 * instead. buildFields skips any Ctrl value missing from this table.
	 */
	static private Object[][] controlTypes = {	
		{Data.Ctrl.Indirect, null},	
		{Data.Ctrl.ComboBox, JComboBox.class},
		{Data.Ctrl.ComboBoxEx, SearchComboBox.class},
		{Data.Ctrl.ComboBoxI, DependentComboBox.class},
		{Data.Ctrl.TextField, JTextField.class},
		{Data.Ctrl.TextArea, JTextArea.class},
		{Data.Ctrl.CheckBox, JCheckBox.class},
		{Data.Ctrl.Image, TooltipToggleButton.class},
		{Data.Ctrl.Table, DataTable.class},
		{Data.Ctrl.Toggle, JToggleButton.class},
		{Data.Ctrl.RadioList, RadioList.class},
		{Data.Ctrl.CheckList, CheckBoxList.class},
		{Data.Ctrl.File, StorageChooser.class},
		{Data.Ctrl.Menu, BusyIndicator.class},
		{Data.Ctrl.Font, FontField.class},
		{Data.Ctrl.Date, DatePicker.class},
		{Data.Ctrl.Password, JPasswordField.class}
	};
	private boolean dirty = false;
	private String title;
    /**
     * Конструктор
     * @param layout Разметка
     */
	public DataPanel(LayoutManager layout) {super(layout);}
	/**
     * Конструктор
     */
	public DataPanel() {}
    /**
     * Получить заголовок для диалоговой панели
     * @return заголовок для диалоговой панели
     */
	public final String getTitle() {return title;}
    /**
     * Установить заголовок для диалоговой панели
     * @param title заголовок для диалоговой панели
     */
	public final void setTitle(String title) {this.title = title;}
    /**
     * Найти компонент на форме
     * @param name имя компонента
     * @return компонент
     */
	@SuppressWarnings("unchecked")
	public final <T extends JComponent> T findComponent(String name) {
		// Delegates to the recursive findComponentIn over this panel and returns null for an
		// unknown name. The unchecked cast means a component of another type fails with
		// ClassCastException only at the caller's assignment.
		return (T)findComponentIn(this, name);
	}
    /**
     * Связать зависимый комбо-бокс со списком
     * @param control Имя зависимого комбо-бокса
     * @param list Имя списка
     * @param pickValue Выбор значения
     */
	public final void bindComboBox(String control, String list, Function pickValue) {
		// Passes a null converter, which bindComboBoxWithConverter forwards unchanged to
		// DependentComboBox.bind.
		bindComboBoxWithConverter(control, list, pickValue, null);
	}
	/**
	 * Both names are resolved inside this panel. The first must name a DependentComboBox and the
	 * second a SearchComboBox (for example one that buildField created with the "_IN" suffix);
	 * otherwise the assignments throw ClassCastException.
	 */
	public final void bindComboBoxWithConverter(String control, String list, Function pickValue, Function mapValue) {
		DependentComboBox comboBox = findComponent(control);
		SearchComboBox listControl = findComponent(list);
		comboBox.bind(listControl, pickValue, mapValue);
	}
    /**
     * Фильтровать ввод переводов строки
     * @param name Имя компонента
     */
	public final void setNoNewlines(String name) {
		// The named component must be a JTextArea; the filter is installed on its current document
		// only, so a document set on the area later is not filtered.
		JTextArea textArea = findComponent(name);
		((AbstractDocument)textArea.getDocument()).setDocumentFilter(new DocumentFilter() {		    
		    @Override
			public final void replace(DocumentFilter.FilterBypass fb, int offset, int length, String input, AttributeSet attributes) throws BadLocationException {
		        // Drops an insertion only when the whole string consists of newline and
		        // carriage-return characters. A single Enter key press is therefore ignored, but
		        // pasted text such as "a\nb" matches nothing here and is inserted unchanged.
		        if (input.matches("[\\n\\r]+")) return;
		        super.replace(fb, offset, length, input, attributes);
		    }
		});
	}
    /**
     * Установить рамку с заголовком
     * @param component Компонент
     * @param title Заголовок
     */
	public static void setTitledBorder(JComponent component, String title) {
		component.setBorder(BorderFactory.createTitledBorder(title));
	}
    /**
     * Установить дополнительную модель для таблицы 
     * @param name Имя таблицы
     * @param tableModel Вспомогательная модель
     */
	public final void setTableModel(String name, TableModelSb tableModel) {
		// The named component must be a DataTable; the model replaces whatever the table had, and
		// transferField later casts table.getModel() back to TableModelSb.
		DataTable table = findComponent(name);
		table.setModel(tableModel);
	}
    /**
     * Установить дополнительную модель для списка или комбо-бокса
     * @param name Имя списка
     * @param listModel Вспомогательная модель
     */
	@SuppressWarnings({"unchecked","rawtypes"})
	public final void setListModel(String name, ListModel listModel) {		
		// A JList takes the model directly, while a JComboBox needs one that also implements
		// ComboBoxModel, or the cast throws. Any other component type, or a name that is not found
		// (null), is silently ignored.
		Component component = findComponentIn(this, name);
		if (component instanceof JList<?>) {
			((JList)component).setModel(listModel);
			return;
		}
		if (component instanceof JComboBox<?>) {
			((JComboBox)component).setModel((ComboBoxModel)listModel);
			return;
		}
	}
	/**
	 * Chooses the event source by component kind. Buttons, check boxes and combo boxes report
	 * action events; lists report every selection event, including intermediate ones while the
	 * selection is still adjusting. Other component kinds get no listener and nothing is logged;
	 * only a name that is not found is logged.
	 */
	@SuppressWarnings("unchecked")
	public final void addChangeListener(String name, Consumer<JComponent> listener) {
		Component component = findComponentIn(this, name);
		if (component == null) {
			AppUtils.logInfo("setListener not found {0}", name);
			return;
		}
		// AbstractButton is tested first; it covers JCheckBox and JToggleButton controls created
		// by buildField.
		if (component instanceof AbstractButton) {
			((AbstractButton)component).addActionListener((ActionEvent e) -> {
				listener.accept((JComponent)e.getSource());
			});
			return;
		}
		if (component instanceof JComboBox<?>) {
			((JComboBox<String>)component).addActionListener((ActionEvent e) -> {
				listener.accept((JComponent)e.getSource());
			});
			return;
		}
		if (component instanceof JList<?>) {
			((JList<?>)component).addListSelectionListener((ListSelectionEvent e) ->{
				listener.accept((JComponent)e.getSource());
			});
			return;
		}
	}
    /**
     * Установить доступность для компонента
     * @param name Имя компонента
     * @param enabled Доступность для компонента
     */
	public final void setComponentEnabled(String name, boolean enabled) {
		// Unlike hideComponent, a name that is not found reaches setEnabled on null and throws
		// NullPointerException.
		Component component = findComponentIn(this, name);		
		component.setEnabled(enabled);
	}
    /**
     * Установить текст метки для компонента
     * @param name Имя компонента
     * @param text Текст метки
     */
	public final void setLabelText(String name, String text) {
		Component component = findComponentIn(this, name);		
		Component label = null;
		// By the convention buildField follows, the label is the sibling placed just before the
		// control; for a control inside a scroll pane, getIndexInParent measures the position of
		// the pane. An index of 0 (first child) or -1 (not found) means there is no label, and
		// siblings other than JLabel or JToggleButton are left unchanged.
		Couple<Integer, Container> index = getIndexInParent(component);
		if (index.getFirst() > 0) {
			label = index.getSecond().getComponent(index.getFirst() - 1);
		}
		if (label == null) return;
		if (label instanceof JLabel) {((JLabel)label).setText(text); return;}
		if (label instanceof JToggleButton) {((JToggleButton)label).setText(text); return;}
	}
    /**
     * Скрыть компонент и связанную метку
     * @param name Имя компонента
     */
	public final void hideComponent(String name) {
		// A name that is not found is ignored. Disabling the control also makes transferField skip
		// it when writing back to the object, so a hidden field keeps its object value.
		Optional.ofNullable(findComponentIn(this, name)).ifPresent((component) -> {
			component.setEnabled(false);
			// For a control wrapped by buildField in a JScrollPane, the viewport's parent is the
			// pane, so the whole pane with its border and scroll bars is hidden.
			if (component.getParent() instanceof JViewport) {
				component.getParent().getParent().setVisible(false);
			}else 
				component.setVisible(false);
			Component label = null;
			Couple<Integer, Container> index = getIndexInParent(component);
			if (index.getFirst() > 0) {
				label = index.getSecond().getComponent(index.getFirst() - 1);
			}
			// Only a JLabel or JToggleButton counts as the control's label, the same two kinds
			// that setLabelText and getLabelText recognise.
			if (label != null && (label instanceof JLabel || label instanceof JToggleButton)) {
				label.setVisible(false);
			}
		});
	}
    /**
     * Найти множество опций
     * @param field Поле
     * @param ann Аннотация
     * @return Поток опций
     */
	@SuppressWarnings("unchecked")
	private static <E extends Enum<E>> Stream<?> loadOptions(Field field, Data ann) {
		// For an EnumSet field the options come from the set's type argument, e.g. EnumSet<Color>
		// gives the Color constants; for any other field the field's own type is used.
		Class<?> optionsType = field.getType();
		if (optionsType == EnumSet.class) {
			optionsType = ReflectUtils.getTypeArgument(field).orElse(null);
		}
		Stream<?> options = ReflectUtils.getOptions(ann, (Class<E>)optionsType);
		// Option types that implement HasIcon are wrapped in SelectableItem with their icon and
		// toString text. transferField later detects SelectableItem on output and unwraps its
		// value, or converts it through the field's to method.
		if (HasIcon.class.isAssignableFrom(optionsType)) {
			options = options.map((Object e) ->
				(Object)new SelectableItem<>((E)e, "", e.toString(), ((HasIcon)e).getIcon())
			);
		}
		return options;
	}
    /**
     * Построить связанные компоненты для класса
     * @param classObj Класс данных с аннотированными полями
     * @param messages Пакет строк
     */
	public final void buildControls(Class<?> classObj, ResourceBundle messages) {
		// Uses an empty prefix and this panel as the only container. Because Data.width is used as
		// an index into the containers, a field here is placed only with width 0 and skipped with
		// a negative width.
		buildFields("", classObj, messages, this);
	}
    /**
     * Построить связанные компоненты для класса в нескольких контейнерах
     * @param classObj Класс данных с аннотированными полями
     * @param messages Пакет строк
     * @param containers Контейнеры
     */
	public static final void buildControlsIn(Class<?> classObj, ResourceBundle messages, Container... containers) {
		// Each field's Data.width, or the ContainerIndexed index of its enum constant, selects one
		// of the given containers; e.g. width 1 places the field into containers[1].
		buildFields("", classObj, messages, containers);
	}
    /**
     * Построить связанные поля класса
     * @param prefix Префикс имени компонентов
     * @param classObj Класс данных с аннотированными полями
     * @param messages Пакет строк
     * @param containers Контейнеры
     */
	private static void buildFields(String prefix, Class<?> classObj, ResourceBundle messages, Container... containers) {
        // Fields are handled in the order ReflectUtils.getFields returns them. Without a title
        // anchor, each control is appended, so this order becomes the order of components in the
        // container.
        for (final Field field : ReflectUtils.getFields(classObj, (f) -> f.getAnnotation(Data.class) != null)) {
        	Data ctrl = field.getAnnotation(Data.class);
            Data.Ctrl ctrlType = ctrl.control();            
        	// A Ctrl value that has no entry in controlTypes produces no control for this field.
        	if (Arrays.stream(controlTypes).noneMatch((t) -> ctrlType == (Data.Ctrl)t[0])) continue;
        	String tryPrefix = ctrl.prefix();
        	// An empty Data.prefix always builds the field. "!x" builds it only when the current
        	// prefix does not contain x, and "x" only when it does. Example: Data.prefix "items"
        	// is built under an Indirect field named items (prefix "items" or "items_2"), but
        	// skipped at top level, where the prefix is "".
        	if (tryPrefix.isEmpty() ? false
        			: tryPrefix.startsWith("!") ? prefix.contains(tryPrefix.substring(1)) : !prefix.contains(tryPrefix)
        	) continue;
        	// A Data.enumClass other than the default Enum.class expands the field into one
        	// control per constant returned by ReflectUtils.getEnumValues. transferObjectFields
        	// repeats the same expansion, so the names match.
        	if (ctrl.enumClass() != Enum.class) {
	        	List<?> enumConsts = ReflectUtils.getEnumValues(ctrl);
	        	for (Object enumVal : enumConsts) {
	        		buildField(prefix, field, messages, (Enum<?>)enumVal, containers);
	        	}            			                	
        	} else buildField(prefix, field, messages, null, containers);
        }
	}
    /**
     * Построить связанное поле класса
     * @param prefix Префикс имени компонента
     * @param field Поле
     * @param messages Пакет строк
     * @param enumVal Значение типа-множества
     * @param containers Контейнеры
     */
	private static void buildField(String prefix, final Field field, ResourceBundle messages, Enum<?> enumVal, Container[] containers) {
		try {
	    	Data ctrl = field.getAnnotation(Data.class);
			// Data.width doubles as the container index. For an enum constant implementing
			// ContainerIndexed, its own index and title override it, so constants of one enum can
			// spread over several containers. A negative index skips just that constant.
			int container = ctrl.width();
        	if (enumVal != null && ContainerIndexed.class.isAssignableFrom(enumVal.getClass())) {
        		container = ((ContainerIndexed)enumVal).getContainerIndex();
        		if (container < 0) return;
        		setTitledBorder((JComponent)containers[container], ((ContainerIndexed)enumVal).getContainerTitle());
        	}
        	if (container < 0) return;
            Container parent = containers[container];
        	// An Indirect field builds no control of its own. For an enum-expanded field it adds
        	// an empty label, then a heading looked up in the bundle by the constant's name, so
        	// messages must not be null here.
        	if (ctrl.control() == Data.Ctrl.Indirect) {
        		if (enumVal != null) {
        			parent.add(new JLabel());
        			parent.add(new JLabel(messages.getString(enumVal.name())));
        		}
        		// The nested class is built with a prefix made of only this field's name (plus "_"
        		// and the ordinal), not the outer prefix. Its containers start at the current
        		// index, so nested width 0 means this same container. Example: index 2 of
        		// [a,b,c,d] passes [c,d].
        		final Class<?> elemType = ReflectUtils.getValueType(field);
        		buildFields(field.getName() + (enumVal == null ? "" : "_" + enumVal.ordinal()), 
        				elemType, messages, Arrays.copyOfRange(containers, container, containers.length));
        		return;
        	}
        	
        	// For an enum-expanded field with an empty label, each control takes the constant's
        	// toString. With a label, only ordinal 0 shows the translated text and later constants
        	// get none. Example: label "size" over {W,H} puts the caption before the W control
        	// only. A non-enum field's label is translated when a bundle is given.
        	String label = ctrl.label();
        	if (enumVal != null) {
        		if (label.isEmpty())
        			label = enumVal.toString();
        		else if (enumVal.ordinal() > 0) label = "";
        		else
        			if (messages != null)
        				label = messages.getString(label);
    		} else if (!label.isEmpty() && messages != null) {
    			label = messages.getString(label);
    		}
        	
            Data.Ctrl ctrlType = ctrl.control();            
            // Indirect has already returned above, so the class found here is never the null entry
            // of controlTypes.
            final Class<?> ctrlClass = (Class<?>) Arrays.stream(controlTypes).filter((t) -> ctrlType == (Data.Ctrl)t[0]).
			map((t) -> t[1]).findFirst().orElse(null);
            // Needs a public no-argument constructor. An instantiation failure lands in the catch
            // below before anything has been added for this field.
            final JComponent control = (JComponent)ctrlClass.newInstance();
            // A hidden text component stays enabled but read-only, so transferField still fills it
            // on input and returns before writing it back on output. Other hidden controls are
            // disabled, and transferField skips disabled controls on output.
            if (ctrl.hidden()) {
            	if (control instanceof JTextComponent) {
            		((JTextComponent) control).setEditable(false);
            	} else control.setEnabled(false);
            }
            int lastComp;
            // A non-empty Data.title names an existing component to insert before; -1 means
            // append. When the anchor is preceded by a JLabel or JToggleButton, insertion starts
            // at that label. Example: anchor at index 5, label at 4, so the new components start
            // at 4. Each add below increments lastComp, keeping their order.
            if (ctrl.title().isEmpty()) {
            	lastComp = -1;
            } else {
            	String title = ctrl.title();
            	Component anchor = findComponentIn(parent, title);
				Couple<Integer, Container> index = getIndexInParent(anchor);
				int found = index.getFirst();
				if (found > 0) {
					Component titleLabel = index.getSecond().getComponent(found - 1);
					if (titleLabel != null &&
							(titleLabel instanceof JLabel || titleLabel instanceof JToggleButton)) found--;
            	}
				lastComp = found;
            }
            // A combo box with Data.format gets a caption and a SearchComboBox named prefix +
            // field name + "_IN" in front of it. For an enum-expanded field this happens for
            // ordinal 0 only, so one search box serves the whole group.
            if (control instanceof JComboBox && 
            		!ctrl.format().isEmpty() &&
            			(enumVal == null || enumVal.ordinal() == 0)) {
            	parent.add(new JLabel(messages == null ? ctrl.format() : messages.getString(ctrl.format())), lastComp);
            	if (lastComp >= 0) lastComp++;
            	SearchComboBox searcher = new SearchComboBox<>();
            	searcher.setName(prefix + field.getName() + "_IN");
            	parent.add(searcher, lastComp);
            	if (lastComp >= 0) lastComp++;
            }
            // Where the label goes depends on the class. A TooltipToggleButton takes it as a
            // tooltip, other toggle buttons (including JCheckBox) as their text, and JPanel
            // subclasses as a titled border. Other controls get a separate JLabel before them,
            // except tables and inPane controls, which get the label as a border on their scroll
            // pane.
            if (ctrlClass == TooltipToggleButton.class) {
            	((TooltipToggleButton)control).setTooltips(label, null);
            }else if (JToggleButton.class.isAssignableFrom(ctrlClass))
            	((JToggleButton)control).setText(label);
            else if (JPanel.class.isAssignableFrom(ctrlClass)) {
            	setTitledBorder(control, label);	
    		}else if(!label.isEmpty() && ctrlClass != DataTable.class &&
					!Arrays.asList(ctrl.toggles()).contains(Data.Toggle.inPane)) {
				parent.add(new JLabel(label), lastComp);
            	if (lastComp >= 0) lastComp++;
			} 
        	boolean scrollPane = false;
            // The toogle toggle selects render mode 0. horz lays the items out in one horizontally
            // wrapping row. selectAll installs a popup menu and needs a CheckBoxList. Explicit
            // Data.options become translated items; otherwise Data.multiline loads the options
            // from the field's type.
            if (control instanceof AbstractCheckList) {
            	AbstractCheckList checkList = (AbstractCheckList)control;
            	if (Arrays.asList(ctrl.toggles()).contains(Data.Toggle.toogle))
            		checkList.setRenderMode(0);
            	checkList.setBackground(parent.getBackground());
            	if (Arrays.asList(ctrl.toggles()).contains(Data.Toggle.horz)) {
            		checkList.setVisibleRowCount(1);
                	checkList.setLayoutOrientation(JList.HORIZONTAL_WRAP);            		
            	}
            	if (Arrays.asList(ctrl.toggles()).contains(Data.Toggle.selectAll)) {
            		((CheckBoxList)control).installPopupMenu();
            	}
            	if (ctrl.options().length > 0) {
            		checkList.setModel(new CheckListModel<>(Arrays.stream(ctrl.options()).
            				map((Object v) -> (Object)new SimpleCheckItem(messages != null ? messages.getString((String)v) : (String)v))
            				));
            	} else  if (ctrl.multiline()) {
	        		Stream<Object> enums = (Stream<Object>)loadOptions(field, ctrl);
	        		checkList.setModel(new CheckListModel<>(enums.map(v -> new SimpleCheckItem(v.toString()))));
            	}
            	scrollPane = Arrays.asList(ctrl.toggles()).contains(Data.Toggle.inPane);
            }else if (control instanceof DataTable) {
            	// Tables are always put in a scroll pane. When both limits are positive, maxValue
            	// gives the viewport width and minValue its height; e.g. min 100, max 400 gives
            	// 400 by 100.
            	scrollPane = true;
            	if (ctrl.minValue() > 0 && ctrl.maxValue() > 0) {
            		DataTable table = (DataTable)control;
            		table.setPreferredScrollableViewportSize(new Dimension(ctrl.maxValue(), ctrl.minValue()));
            	}
            } else if (control instanceof JTextArea) {
            	// For text areas, minValue sets the row count and maxValue the column count; zero
            	// or less keeps the default. The area wraps lines and is always put in a scroll
            	// pane.
            	JTextArea textArea = (JTextArea)control;
            	if (ctrl.minValue() > 0)
            		textArea.setRows(ctrl.minValue());
            	if (ctrl.maxValue() > 0)
            		textArea.setColumns(ctrl.maxValue());
            	textArea.setLineWrap(true);
            	scrollPane = true;
            }else if (control instanceof JTextField) {
            	JTextField textField = (JTextField)control;
            	if (ctrl.maxValue() > 0)
            		textField.setColumns(ctrl.maxValue());
            }else if (control instanceof JComboBox) {
            	JComboBox<?> comboBox = (JComboBox<?>)control;
        		// Explicit Data.options become the combo model after translation through the
        		// bundle when one is given. Otherwise Data.multiline fills the combo from
        		// loadOptions, possibly with SelectableItem wrappers that transferField treats
        		// specially.
        		if (ctrl.options().length > 0) {
					final ResourceBundle res_bundle = messages;
                	((JComboBox<Object>)comboBox).setModel(new ItemListModel<>(
                			Arrays.stream(ctrl.options()).map(
                					(final var v) -> (res_bundle != null ? res_bundle.getString((String)v) : (String)v)
									)));
            	} else  if (ctrl.multiline()) {
	        		Stream<?> enums = (Stream<?>)loadOptions(field, ctrl);
                	((JComboBox<Object>)comboBox).setModel(new ItemListModel<>(enums));
            	}
            }
            // The scroll pane, not the control, goes into the container. findComponentIn and
            // getIndexInParent therefore look through the viewport to reach the named view and its
            // label.
            if (scrollPane) {
                JScrollPane controlPane = new JScrollPane(control);
                parent.add(controlPane, lastComp);
                if (!label.isEmpty() && (ctrlClass == DataTable.class ||
                		Arrays.asList(ctrl.toggles()).contains(Data.Toggle.inPane)))
                	setTitledBorder(controlPane, label);
            }else  parent.add(control, lastComp);
            // The name is set last and is the same string transferField rebuilds. Example: prefix
            // "items_1", field "price", constant ordinal 0 give "items_1price_0".
            control.setName(prefix + field.getName() + (enumVal == null ? "" : "_" + enumVal.ordinal()));
		} catch (InstantiationException | IllegalAccessException | SecurityException | IllegalArgumentException e) {
			// Reflection and instantiation errors are only logged, so building continues with the
			// next field or constant.
			AppUtils.logError(e);
		}
	}
    /**
     * Форматировать значение
     * @param v Значение поля
     * @param enumVal Значение типа-множества
     * @return Строковое представление
     */
	private static String formatValue(Object v, Enum<?> enumVal) {
		// The constant's ordinal selects an axis: ordinal 0 gives x, any higher one gives y. A
		// RealPoint or Point value needs a non-null enumVal. A Double is formatted by
		// Utils.formatGrouped with argument 3, and null becomes "".
		if (v instanceof RealPoint) {
			return ((RealPoint)v).axisText(enumVal.ordinal() > 0);
		}
		if (v instanceof Point) {
			return Integer.toString(enumVal.ordinal() > 0 ? ((Point)v).y : ((Point)v).x);
		}
		if (v instanceof Double) {
			return Utils.formatGrouped((Double)v, 3);
		}
		return v == null ? "" : v.toString();
	}
    /**
     * Разобрать интервальное значение
     * @param type Тип данных
     * @param comp Компонент с полем ввода
     * @param key Нижняя граница значения
     * @param caption Верхняя граница значения
     * @return Разобранное значение
     */
	@SuppressWarnings("unchecked")
	private <E extends Comparable<E>> E parseRange(Classes type, JTextComponent comp, String key, String caption) throws DialogException, IllegalArgumentException, IllegalAccessException {
		// key is the lower bound and caption the upper bound, both text from the annotation. An
		// empty bound parses to null and is not checked. Example with INTEGER, key "1", caption
		// "10": text "12" throws OutOfRangeException(true, title, "10"). Empty text fails in
		// checkNotEmpty first; any number format error, including in a bound, becomes a
		// nullNumber1 message with the label.
		String title = getLabelText(comp);
		try {
			checkNotEmpty(comp);
			E value = (E)parseValue(comp.getText(), type, true);
			E minValue = (E)parseValue(key, type, false);
			E maxValue = (E)parseValue(caption, type, false);
			if (minValue != null && value.compareTo(minValue) < 0)
				throw new OutOfRangeException(false, title, formatValue(minValue, null));
			if (maxValue != null && value.compareTo(maxValue) > 0)
				throw new OutOfRangeException(true, title, formatValue(maxValue, null));
			return value;
		}catch(NumberFormatException | ParseException ex) {
			throw new DialogException(MessageFormat.format(messages.getString("nullNumber1"), title));
		}
	}
	
	/**
	 * Разобрать числовое значение указанного типа; пустая строка даёт null
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Comparable<E>> E parseValue(String value, Classes type, boolean restore) throws ParseException, NumberFormatException {		
		// Integer, short and byte values use valueOf on the raw text. A double is trimmed with
		// Utils.trimLeading; user text (restore true) then goes through Utils.parseDouble, while
		// annotation bounds go through Double.valueOf. Any other type yields null.
		if (value.isEmpty()) return null;
		switch(type) {
			case INTEGER:
				return (E)Integer.valueOf(value);
			case DOUBLE:
				if (restore) return (E)Double.valueOf(Utils.parseDouble(Utils.trimLeading(value)));
				else return (E)Double.valueOf(Utils.trimLeading(value));
			case SHORT:
				return (E)Short.valueOf(value);
			case BYTE:
				return (E)Byte.valueOf(value);
			default:
				break;
		}
		return null;
	}
	
	/**
	 * Текст метки, стоящей перед компонентом, или null
	 */
	private static String getLabelText(JComponent component) {
		// Follows the same convention as buildField: the label is the JLabel or JToggleButton just
		// before the component, or just before its scroll pane. null means there is none.
		Couple<Integer, Container> index = getIndexInParent(component);
		if (index.getFirst() <= 0) return null;
		Component label = index.getSecond().getComponent(index.getFirst()-1);
		if (label instanceof JLabel) return ((JLabel)label).getText();
		if (label instanceof JToggleButton) return ((JToggleButton)label).getText();
		return null;
	}
	
	private static void throwNullSelection(JComponent compo) throws DialogException {
		// Uses the nullSelect1 message with the label inserted when a label exists, otherwise the
		// plain nullSelect message.
		String label = getLabelText(compo);
		String errMessage = label!= null ? 
				MessageFormat.format(messages.getString("nullSelect1"), label) : 
							messages.getString("nullSelect");
		throw new DialogException(errMessage);
	}
	
    /**
     * Проверка на пустое поле ввода
     * @param compo Компонент с полем ввода
     */
	public static void checkNotEmpty(JTextComponent compo) throws DialogException {
		String key = "nullText";
		// Text made only of whitespace counts as empty. The message key gains a "1" suffix when a
		// label is found and can be inserted.
		if (compo.getText().trim().isEmpty()) {
        	String label = getLabelText(compo);
        	String errMessage = label != null ? 
        			MessageFormat.format(messages.getString(key + "1"), label) : 
        				messages.getString(key);
        	throw new DialogException(errMessage);
		}
	}
    /**
     * Передача массива объектов в таблицу
     * @param tableModel Вспомогательная модель таблицы
     * @param out Направление параметров (true - выходной)
     * @throws DialogException при ошибках ввода
     */
	@SuppressWarnings("unchecked")
	public final void saveTable(TableModelSb tableModel, boolean out) throws DialogException {
    	// Output is refused while a cell is being edited, because its pending value would not be
    	// in the model yet.
    	if (out && tableModel.isEditing())
    		throw new DialogException(messages.getString("saving"));
		try {
			tableModel.prepare(out);
		}catch(DialogException ex) {
			// When prepare reports a row index of zero or more, that row is selected so the user
			// sees which entry failed; the exception is then rethrown unchanged.
			int index = ex.index; 
			if (index >= 0) {
				tableModel.selectRow(index);
			}
			throw ex;
		}
		// Only loading into the table fires a full refresh, so the table redraws from the prepared
		// model.
		if (!out) tableModel.fireTableDataChanged();
	}
    /**
     * Прочитать поле данных приложения
     * @param name Имя поля
     * @return значение поля
     */
	private static int readAppInt(String name) {
		// Reads a public int field, inherited ones included, of the running AppFrame by name
		// through getField. Any reflection error is logged and 0 is returned.
		try {
			AppFrame app = AppFrame.getInstance();
			Class<? extends AppFrame> aClass = app.getClass();
			Field field = aClass.getField(name);	
			if (field == null) return 0;
			field.setAccessible(true);
			return field.getInt(app);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			AppUtils.logError(e);
		}
		return 0;
	}
    /**
     * Получить информацию о положении в контейнере
     * @param component Компонент
     * @return (Индекс в контейнере, контейнер)
     */
	private static Couple<Integer, Container> getIndexInParent(Component component){
		// A component shown in a JScrollPane is measured by the pane's position in its own parent,
		// matching where buildField put the pane. The component must already be in a container.
		// Result -1 means it was not found among the children.
		Container parent = component.getParent();
		if (parent instanceof JViewport) {
			component = parent.getParent();
			parent = component.getParent();
		}
		final Component[] children = parent.getComponents();
		Component component2 = component;
		int found = IntStream.range(0, children.length).filter((i) -> children[i] == component2 ).findFirst().orElse(-1);
		return new Couple<>(found, parent);
	}
    /**
     * Найти компонент на форме
     * @param form Форма
     * @param name Имя компонента
     * @return компонент
     */
	public static Component findComponentIn(Container form, String name) {
	    // Searches depth-first in child order and returns the first match, or null. A JScrollPane
	    // also matches through the name of its viewport view, which is how controls that
	    // buildField wrapped in a pane are found.
	    Component[] components = form.getComponents();	    
	    for (Component component : components) {
	        if (name.equals(component.getName())) {
	            return component;
	        }
	        if (component instanceof JScrollPane && 
	        		name.equals(((JScrollPane) component).getViewport().getView().getName())) {
	            return ((JScrollPane) component).getViewport().getView();
	        }
	        // Every Swing component is a Container, so the recursion covers the entire subtree,
	        // including the insides of composite controls.
	        if (component instanceof Container) {
	            Component recurRet = findComponentIn((Container) component, name);
	            if (recurRet != null) return recurRet;
	        }	        
	    }
	    return null;
	}
    /**
     * Перенести значение поля
     * @param prefix Префикс для идентификации компонента
     * @param out Направление переноса (true - выходной)
     * @param field Поле
     * @param target Цель для переноса
     * @param enumVal Значение типа-множества
     */
	@SuppressWarnings({"unchecked","rawtypes"})
	private void transferField(String prefix, boolean out, final Field field, Object target, Enum<?> enumVal) throws IllegalArgumentException, IllegalAccessException, DialogException, NoSuchMethodException, InvocationTargetException {
		Data ctrl = field.getAnnotation(Data.class);
		field.setAccessible(true);
		// An Indirect field recurses into its nested object with the same prefix buildFields used:
		// the field name alone, or name + "_" + ordinal. The element comes from the array or list
		// at that ordinal.
		if (ctrl.control() == Data.Ctrl.Indirect) {
			final Object elemRef = field.get(target);
			if (enumVal == null) {
				transferObjectFields(field.getName(), out, elemRef);
			}else if (field.getType().isArray()) {
				transferObjectFields(field.getName() + "_" + enumVal.ordinal(), out, Array.get(elemRef, enumVal.ordinal()));
			} else transferObjectFields(field.getName() + "_" + enumVal.ordinal(), out, ((List<?>)elemRef).get(enumVal.ordinal()));
			return;
		}
		// Rebuilds the name that buildField gave the control, e.g. "price_1" for constant 1.
		Component control = findComponentIn(this, prefix + field.getName() + (enumVal == null ? "" : "_" + enumVal.ordinal()));	

		// Fields without a control (skipped at build time by prefix or a negative index) are
		// ignored. Disabled controls are not written back, so hidden fields keep their object
		// values.
		if (control == null || (out && !control.isEnabled())) return;

		Classes type = Classes.fromType(ReflectUtils.getValueType(field));
		if (control instanceof JComboBox) {
			JComboBox comboBox = (JComboBox)control;			
			if (out) {
				// With nothing selected in an editable combo, the typed text is examined.
				// Non-empty text over an ItemListModel fails with a Value_exists message, while
				// empty text clears the selection.
				final int selId = comboBox.getSelectedIndex();
				Object item = null;
				if (selId < 0 && comboBox.isEditable()) {
					item = comboBox.getEditor().getItem();
					comboBox.setPopupVisible(false);
					if (item != null && !((String)item).isEmpty()) {
						final ComboBoxModel listModel = comboBox.getModel();
						if (listModel instanceof ItemListModel) {
							String label = getLabelText(comboBox);
				        	String errMessage = label != null ? 
				        			MessageFormat.format(messages.getString("Value_exists1"), label) : 
				        				messages.getString("Value_exists");
							throw new DialogException(errMessage);
						}
					}else comboBox.setSelectedItem(null);
				}
				item = comboBox.getSelectedItem();
				// A required combo with no selected item fails with the nullSelect message.
				if (item == null && ctrl.required()) throwNullSelection(comboBox);
				// A SelectableItem is converted by the target's to<Field>(SelectableItem) method
				// when fromTo is listed, otherwise unwrapped to its value. type becomes OTHER, so
				// the switch below stores the item, not the index.
				if (item instanceof SelectableItem<?>) {
					if (Arrays.asList(ctrl.methods()).contains(MethodType.fromTo)) {
		        		Method method = target.getClass().getMethod("to" + Utils.capitalize(field.getName()), SelectableItem.class);
		        		item = method.invoke(target, item);
		        	}else item = ((SelectableItem<?>)item).value;					
					type = Classes.OTHER;
					switch(type) {
						case INTEGER:
							field.setInt(target, selId);
							break;
						case SHORT:
							field.setShort(target, (short)selId);
							break;
						case BYTE:
							field.setByte(target, (byte)selId);
							break;
						case BOOL:
							if (enumVal == null) field.setBoolean(target, selId > 0);
							else if (field.getType().isArray()) Array.setBoolean(field.get(target), enumVal.ordinal(), selId > 0);
							else ((List<Boolean>)field.get(target)).set(enumVal.ordinal(), selId > 0);
							break;
						default:
							// Inside this default branch, a BitSet field sets its constant's bit
							// when the selected index is above 0. A plain field takes the item
							// itself. A RealPoint or Point takes the item on the axis picked by
							// the ordinal. Array and List fields take it at the constant's
							// ordinal.
							if (ReflectUtils.getValueType(field) == BitSet.class && enumVal != null) {
								final BitSet bitSet = (BitSet)field.get(target);
								bitSet.set(enumVal.ordinal(), selId > 0);
							}else if (enumVal == null) field.set(target, item);
							else if (ReflectUtils.getValueType(field) == RealPoint.class) {
								((RealPoint)field.get(target)).setAxis(enumVal.ordinal() > 0, (double)item);
							}
							else if (ReflectUtils.getValueType(field) == Point.class) {
								final Point point = (Point)field.get(target);
								if (enumVal.ordinal() > 0) {
									point.y = (int)item;
								}else point.x = (int)item;
							}
							else if (field.getType().isArray()) Array.set(field.get(target), enumVal.ordinal(), item);
							else ((List<Object>)field.get(target)).set(enumVal.ordinal(), item);
							break;
					}
				}else {
					// Numeric fields store the selected index, e.g. the third entry gives 2, and
					// -1 when nothing is selected. Boolean fields are true for any index above 0,
					// as for a [no, yes] list.
					switch(type) {
						case INTEGER:
							field.setInt(target, selId);
							break;
						case SHORT:
							field.setShort(target, (short)selId);
							break;
						case BYTE:
							field.setByte(target, (byte)selId);
							break;
						case BOOL:
							if (enumVal == null) field.setBoolean(target, selId > 0);
							else if (field.getType().isArray()) Array.setBoolean(field.get(target), enumVal.ordinal(), selId > 0);
							else ((List<Boolean>)field.get(target)).set(enumVal.ordinal(), selId > 0);
							break;
						default:
							if (ReflectUtils.getValueType(field) == BitSet.class && enumVal != null) {
								final BitSet bitSet = (BitSet)field.get(target);
								bitSet.set(enumVal.ordinal(), selId > 0);
							}else if (enumVal == null) field.set(target, item);
							else if (ReflectUtils.getValueType(field) == RealPoint.class) {
								((RealPoint)field.get(target)).setAxis(enumVal.ordinal() > 0, (double)item);
							}
							else if (ReflectUtils.getValueType(field) == Point.class) {
								final Point point = (Point)field.get(target);
								if (enumVal.ordinal() > 0) {
									point.y = (int)item;
								}else point.x = (int)item;
							}
							else if (field.getType().isArray()) Array.set(field.get(target), enumVal.ordinal(), item);
							else ((List<Object>)field.get(target)).set(enumVal.ordinal(), item);
							break;
					}
				}
			} else {
				// Before anything is selected, a DependentComboBox receives the raw field value
				// through setInput.
				if (comboBox instanceof DependentComboBox)
					((DependentComboBox)comboBox).setInput(field.get(target));
				// An empty model leaves the combo unchanged.
				if (comboBox.getModel().getSize() == 0) return;
				final ComboBoxModel listModel = comboBox.getModel();
				// A model of SelectableItem entries is matched by item, not by index, so type is
				// forced to OTHER.
				if (listModel instanceof ItemListModel && 
						((ItemListModel)listModel).getElementAt(0) instanceof SelectableItem<?>)
					type = Classes.OTHER;
				Object item;
				switch(type) {
					case INTEGER:					
					case SHORT:
					case BYTE:
						// getInt widens short and byte fields, so the stored number is used
						// directly as the index; e.g. 2 selects the third entry.
						comboBox.setSelectedIndex(field.getInt(target));
						break;
					case BOOL:
						boolean value;
						if (enumVal == null) value = field.getBoolean(target);
						else if (field.getType().isArray()) value = Array.getBoolean(field.get(target), enumVal.ordinal());
						else value = ((List<Boolean>)field.get(target)).get(enumVal.ordinal());
						// true selects index 1 and false index 0, the reverse of the output rule
						// above.
						comboBox.setSelectedIndex(value? 1 : 0);
						break;
					default:
						// A BitSet bit for this constant selects index 1 when set and index 0 when
						// clear.
						if (ReflectUtils.getValueType(field) == BitSet.class && enumVal != null) {
							final BitSet bitSet = (BitSet)field.get(target);
							comboBox.setSelectedIndex(bitSet.get(enumVal.ordinal()) ? 1 : 0);
						}else {
					        if (enumVal == null) item = field.get(target);
					        else if (ReflectUtils.getValueType(field) == RealPoint.class) {
					        	item = ((RealPoint)field.get(target)).getAxis(enumVal.ordinal() > 0);
					        }
							else if (ReflectUtils.getValueType(field) == Point.class) {
								final Point point = (Point)field.get(target);
								item = enumVal.ordinal() > 0 ? point.y : point.x;
							}
					        else if (field.getType().isArray()) item = Array.get(field.get(target), enumVal.ordinal());
					        else item = ((List<Object>)field.get(target)).get(enumVal.ordinal());
					        // With fromTo, the result of the target's from<Field>() replaces
					        // whatever value was read above.
					        if (Arrays.asList(ctrl.methods()).contains(MethodType.fromTo)) {
					        	final Method method = target.getClass().getMethod("from" + Utils.capitalize(field.getName()));
					        	item = method.invoke(target);
					        }
							comboBox.setSelectedItem(item);
							// A required, non-editable combo whose value matched no entry falls
							// back to the first entry, so it never shows an empty selection.
							if (ctrl.required() && !comboBox.isEditable() && comboBox.getSelectedItem() == null && 
									comboBox.getModel().getSize() > 0) {
								comboBox.setSelectedIndex(0);
							}
						}
						break;
				}
			}
		}else if (control instanceof JPasswordField) {
			JPasswordField passwField = (JPasswordField)control;
			if (!out) {
				// Loading always clears the field, so stored passwords are never shown; output
				// takes the typed characters, checked for emptiness when required.
				passwField.setText("");
			}else {
				if (ctrl.required()) checkNotEmpty(passwField);
				field.set(target, new String(passwField.getPassword()));
			}
		}else
        if (control instanceof JTextComponent) {
			JTextComponent textField = (JTextComponent)control;
			// vector is the element position, taken from the constant's ordinal. A Data.tooltip
			// names an AppFrame int field that gives an outer index. Example: ordinal 1 and that
			// field 3 select field[3][1]. Without an enum constant, the app value becomes the
			// element position itself, selecting field[3].
			int vector = -1;
			int index = -1;
			if (enumVal != null) vector = enumVal.ordinal();
			if (!ctrl.tooltip().isEmpty()) {
				index = readAppInt(ctrl.tooltip());
				if (vector < 0) {vector = index; index = -1;}
			}
			if (out) {
				// Read-only text components, such as hidden fields, are never written back.
				if (!textField.isEditable()) return;
				Object obj;
				String val; 
				// Data.ignoreCase marks a double[] field, or one double[] per constant, typed as
				// numbers joined by "+". Example: length 3 and "5+2.5" give [5.0, 2.5, 0.0]. More
				// parts than the array length fails with InvDiscount. The array is zeroed before
				// parsing, so a parse error midway leaves it partly filled.
				if (ctrl.ignoreCase()) {
					double[] discounts;
					if (enumVal != null) discounts = (double[])Array.get(field.get(target), enumVal.ordinal());
					else discounts = (double[])field.get(target);
					checkNotEmpty(textField);
					val = textField.getText();
					String[] arrString = val.split("\\+");
					if (arrString.length > discounts.length) throw new DialogException(messages.getString("InvDiscount"));
					try {
						Arrays.fill(discounts, 0d);
						for (int numb = 0; numb < arrString.length; numb++)
							discounts[numb] = Utils.parseDouble(arrString[numb]);
					}catch(ParseException ex) {
						throw new DialogException(ex.getMessage());
					}					
				}else {
					switch(type) {
						case INTEGER:
						case DOUBLE:
						case SHORT:
						case BYTE:
							// With Data.sorted, the text only has to be non-empty. The number
							// comes from the target's to<Field>(String) when fromTo is listed, or
							// is 0 otherwise. Without sorted, the text is range-checked by
							// parseRange and may then pass through to<Field> with the field's own
							// type.
							if (ctrl.sorted()) {
								checkNotEmpty(textField);
					        	if (Arrays.asList(ctrl.methods()).contains(MethodType.fromTo)) {
					        		Method method = target.getClass().getMethod("to" + Utils.capitalize(field.getName()), String.class);
					        		obj = (Number)method.invoke(target, textField.getText());					        			
					        	} else obj = 0;
							}else {
								obj = parseRange(type, textField, ctrl.key(), ctrl.caption());
					        	if (Arrays.asList(ctrl.methods()).contains(MethodType.fromTo)) {
					        		Method method = target.getClass().getMethod("to" + Utils.capitalize(field.getName()), field.getType());
					        		obj = (Number)method.invoke(target, obj);
					        	}
							}
					        // With getSet, the value goes through the target's set<Field> method
					        // instead of the field, and the break skips the direct write below.
					        if (Arrays.asList(ctrl.methods()).contains(MethodType.getSet)) {
					        	Method method = target.getClass().getMethod("set" + Utils.capitalize(field.getName()), field.getType());
					        	method.invoke(target, obj);
					        	break;
					        }
							if (vector < 0) field.set(target, obj);
							else {
					        	if (field.getType().isArray()) {
					        		if (index < 0) Array.set(field.get(target), vector, obj);
					        		else Array.set(Array.get(field.get(target), index), vector, obj);
					        	}
					        	else ((List<Object>)field.get(target)).set(vector, obj);
							}
							break;
						// A RealPoint field writes the y axis when vector is above 0 and the x
						// axis otherwise, after the range check as a double.
						case RPOINT:
							RealPoint point = (RealPoint)field.get(target);
							point.setAxis((vector > 0), ((Double)parseRange(Classes.DOUBLE, textField, ctrl.key(), ctrl.caption())).doubleValue());
							break;
						case POINT:
							Point intPoint = (Point)field.get(target);
							obj = parseRange(Classes.INTEGER, textField, ctrl.key(), ctrl.caption());
							// Only vector 0 writes x; any other value writes y, including -1 when
							// the field has no enum constant.
							if (vector == 0) intPoint.x = (int)obj;
							else intPoint.y = (int)obj;
							break;
						default:
							// A non-empty Data.getter turns on character checks. Text containing
							// any of < > / # % ; ? * ' or a backslash is rejected. The getter's
							// own characters are also forbidden unless it is exactly "#"; e.g.
							// getter "-" rejects "a-b". The trimmed text must be non-empty and is
							// stored trimmed. Without a getter the text is stored as typed.
							if (ctrl.required()) checkNotEmpty(textField);
							val = textField.getText();
							if (!ctrl.getter().isEmpty()) {
								if (val.matches(".*[></#%;\\?\\*'\\\\]+.*")) throw new DialogException(messages.getString("Invalid_char"));
								if (!"#".equals(ctrl.getter()))
									for(char c : ctrl.getter().toCharArray())
										if (val.indexOf(c) >= 0) throw new DialogException(messages.getString("Invalid_char"));
								if ((val = val.trim()).isEmpty()) throw new DialogException(messages.getString("Invalid_char"));
							}
							obj = val;
				        	if (Arrays.asList(ctrl.methods()).contains(MethodType.getSet)) {
				        		Method method = target.getClass().getMethod("set" + Utils.capitalize(field.getName()), String.class);
				        		method.invoke(target, obj);
				        		break;
				        	}			        	
							if (vector < 0) field.set(target, obj);					
							else if (field.getType().isArray()) {
			                	if (index < 0) Array.set(field.get(target), vector, obj);
			                	else
									Array.set(Array.get(field.get(target), index), vector, obj);
							}else ((List<Object>)field.get(target)).set(vector, obj);
					}
				}
			}else {
				Object obj;
				// With getSet, the display comes from the target's get<Field>() and is formatted
				// with the constant's ordinal for point axes. The tooltip repeats the text so long
				// values can be read in full.
				if (Arrays.asList(ctrl.methods()).contains(MethodType.getSet)) {
					Method method = target.getClass().getMethod("get" + Utils.capitalize(field.getName()));
					final Object val = method.invoke(target);					
					String result = formatValue(val, enumVal);
					textField.setText(result);
					textField.setToolTipText(result);
					return;
				}
				if (ctrl.ignoreCase()) {
					final double[] discounts;
					if (enumVal != null) discounts = (double[])Array.get(field.get(target), enumVal.ordinal());
					else discounts = (double[])field.get(target);
					// The discount array is shown through ReflectUtils.joinValues, the display
					// counterpart of the "+"-separated input parsed above.
					String result = ReflectUtils.joinValues(discounts);
					textField.setText(result);
					textField.setToolTipText(result);
				}else {
					if (Arrays.asList(ctrl.methods()).contains(MethodType.fromTo)) {
			        	final Method method = target.getClass().getMethod("from" + Utils.capitalize(field.getName()));
			        	obj = method.invoke(target);
			        }else obj = field.get(target);
					// The element is taken using the same vector and index rules as on output: an
					// array element, nested when index is set, a RealPoint or Point axis, or a
					// list entry. A null value skips this and is shown as "".
					if (vector >= 0 && obj != null) {
						if (field.getType().isArray()) {
			        		if (index < 0) obj = Array.get(obj, vector);
			        		else obj = Array.get(Array.get(obj, index), vector);
			        	}
						else if (obj instanceof RealPoint) {
							obj = (((RealPoint)obj).getAxis(vector > 0));
						}
						else if (obj instanceof Point) {
							final Point point = (Point)obj;
							obj = (vector > 0 ? point.y : point.x);
						}
						else 
							obj = ((List<?>)obj).get(vector);
					}
					String result = formatValue(obj, enumVal);
					textField.setText(result);
					textField.setToolTipText(result);
				}
			}
        }else if(control instanceof JToggleButton) {
        	JToggleButton tbttn = (JToggleButton)control;
        	if (!out) {
        		// Toggle buttons and check boxes are bound to a plain boolean field.
        		tbttn.setSelected(field.getBoolean(target));
        	}else
    			field.setBoolean(target, tbttn.isSelected());
		}else if(control instanceof StorageChooser) {
			StorageChooser chooser = (StorageChooser)control; 
			if (!out) {
				chooser.setSelection((StorageFile)field.get(target));
			}else
				field.set(target, chooser.getSelection());
		}else if (control instanceof DatePicker) {
			DatePicker datePicker = (DatePicker)control; 
			if (!out) {
				// A null date leaves the picker's current date unchanged on input, while output
				// always writes the picker's date back.
				LocalDate res = (LocalDate)field.get(target);
				Optional.ofNullable(res).ifPresent((d) -> datePicker.setDate(d));
			}else field.set(target, datePicker.getDate());
		}else if (control instanceof BusyIndicator) {
			BusyIndicator busyIndicator = (BusyIndicator)control; 
			if (!out) {
				String value = (String)field.get(target);
				// Backslashes are shown as forward slashes, e.g. "a\b" becomes "a/b", and null as
				// "". On output the indicator's text is stored without converting back.
				busyIndicator.setField(value == null ? "" : value.replaceAll("\\\\", "/"));
			}else field.set(target, busyIndicator.getField());
		}else if (control instanceof FontField) {
			// A FontField holds a String value: the whole field, or the array or list element at
			// the constant's ordinal.
			FontField fontField = (FontField)control; 
			if (out) {
				if (enumVal == null) {
					field.set(target, fontField.getValue());
				}else if (field.getType().isArray()) Array.set(field.get(target), enumVal.ordinal(), fontField.getValue());
				else ((List<Object>)field.get(target)).set(enumVal.ordinal(), fontField.getValue());
			} else {
				Object obj;
				if (enumVal == null) {
					obj = field.get(target);
					fontField.setValue((String)obj);
				}else if (field.getType().isArray()) {
					obj = Array.get(field.get(target), enumVal.ordinal());
					fontField.setValue((String)obj);
				}else {
					obj = ((List<?>)field.get(target)).get(enumVal.ordinal());
					fontField.setValue((String)obj);
				}
			}			
        } else if(control instanceof CheckBoxList) {
        	final CheckBoxList checkList = (CheckBoxList)control;
			switch(type) {
				case INTEGER:
				case SHORT:
				case BYTE:
					int mask;
					int dataMask = ((Number)field.get(target)).intValue();
					// Numeric fields are kept as a mask, exchanged with the list through
					// syncBitmask in the direction given by out; on output the result is written
					// with the field's own width. An empty mask on a required field fails with
					// nullSelect.
					mask = checkList.syncBitmask(dataMask, out);
					if (out) {
						if (mask == 0 && ctrl.required()) throwNullSelection(checkList);
						switch(type) {
							case INTEGER:
								field.setInt(target, mask);
								break;
							case SHORT:
								field.setShort(target, (short)mask);
								break;
							case BYTE:
								field.setByte(target, (byte)mask);
								break;
							default:
								break;
						}
					}
					break;
				default:
					// A BitSet field is used directly. A List field is matched by item text, so
					// item i is checked when the list contains its toString. Any other value is
					// treated as an EnumSet, where item i stands for the type argument's constant
					// i. Both of these build a fresh BitSet on input only.
					Object dataStore = field.get(target);
					BitSet selection;
					if (dataStore instanceof BitSet) {
						selection = (BitSet)dataStore;
					}else if (dataStore instanceof List<?>) {
						selection = new BitSet();
						if (!out) {
							for(int ind = 0; ind < checkList.getModel().getSize(); ind++) {
								final  CheckItem item = (CheckItem)checkList.getModel().getElementAt(ind);
								if (((List<Object>)dataStore).contains(item.toString()))
									selection.set(ind);
							}
						}
					}else {
						selection = new BitSet();
						if (!out) {
							final Object[] enums = (Object[])ReflectUtils.getTypeArgument(field).map((ec) -> ec.getEnumConstants()).orElse(null);
							for(int ind = 0; ind < checkList.getModel().getSize(); ind++) {								
								if (((EnumSet)dataStore).contains(enums[ind]))
									selection.set(ind);
							}
						}
					}
					// syncSelection moves the selection in the direction of out. On output the
					// result is copied back: item texts into a List, or constants into an EnumSet,
					// after clearing the old contents.
					checkList.syncSelection(selection, out);
					if (out) {
						if (selection.cardinality() == 0 && ctrl.required()) throwNullSelection(checkList);
						if (dataStore instanceof List<?>) {
							((List<Object>) dataStore).clear();
							((List<Object>) dataStore).addAll(
									selection.stream().mapToObj((int no) ->
											(Object) (checkList.getModel().getElementAt(no).toString())).collect(Collectors.toList())); 								
						}else if (dataStore instanceof EnumSet) {
							final Object[] enums = (Object[])ReflectUtils.getTypeArgument(field).map((ec) -> ec.getEnumConstants()).orElse(null);
							((EnumSet) dataStore).clear();
							((EnumSet) dataStore).addAll(
									selection.stream().mapToObj((int no) ->
											(Object) enums[no]).collect(Collectors.toList()));																		
						}
					}
					break;
			}
        } else if(control instanceof RadioList) {
        	RadioList rlist = (RadioList)control;
        	if (out) {
        		// The selected index is stored as a number, or as the enum constant with that
        		// ordinal; on input an enum's ordinal or the number selects the matching entry.
        		int id = rlist.findSelectedIndex();
				switch(type) {
					case INTEGER:
						field.setInt(target, id);
						break;
					case SHORT:
						field.setShort(target, (short)id);
						break;
					case BYTE:
						field.setByte(target, (byte)id);
						break;
					case ENUM:
						field.set(target, field.getType().getEnumConstants()[id]);
						break;
					default:
						break;
				}
        	}else {
        		rlist.select(type == Classes.ENUM ? ((Enum)field.get(target)).ordinal() : ((Number)field.get(target)).intValue());
        	}
        } else if (control instanceof DataTable) {
        	final DataTable table = (DataTable)control;
        	TableModelSb model = (TableModelSb)table.getModel();
        	// The field must be a List, shared with the target. A required table with no rows
        	// fails on output.
        	List<Object> values = (List<Object>)field.get(target);
        	if (out && ctrl.required() && model.getRows().isEmpty()) throwNullSelection(table);
        	// With Data.sorted, rows are only loaded from the list on input; output copies nothing
        	// back.
        	if (ctrl.sorted()) {
        		if (!out) model.setRows(values);
        	}else {
        		Function mapper;
        		// With fromTo, the target's to<Field>() or from<Field>() returns the Function that
        		// maps each row. Output clears the list and adds the mapped rows; input maps the
        		// values and drops any null results.
        		if (Arrays.asList(ctrl.methods()).contains(MethodType.fromTo)) {
        			final Method method = target.getClass().getMethod((out ? "to" : "from") + Utils.capitalize(field.getName()));
        			mapper = (Function)method.invoke(target);
        		}else mapper = Function.identity();
        		if (out) {
        			values.clear();
        			values.addAll(model.getRows().stream().map(mapper).collect(Collectors.toList()));
        		}else {
        			model.replaceRows(values.stream().map(mapper).filter(Objects::nonNull));
        		}
        	}
        }
	}
    /**
     * Перенести значения с объектом
     * @param out Направление переноса (true - выходной)
     * @param target Цель для переноса
     * @param fields Список полей для переноса (пустой - любые)
     * @throws DialogException при ошибке переноса
     */
	public final void transferObject(boolean out, Object target, String... fields) throws DialogException {
		transferObjectFields("", out, target, fields);
	}
    /**
     * Перенести поля класса с объектом
     * @param out Выходное направление переноса
     * @param target Цель для переноса
     * @param fields Список полей для переноса (пустой - любые)
     * @throws DialogException при ошибке переноса
     */
	private void transferObjectFields(String prefix, boolean out, Object target, String... fields) throws DialogException {		
        // An empty names list transfers every annotated field. Enum expansion matches buildFields,
        // so each constant reaches the control built for it.
        for (final Field field : ReflectUtils.getFields(target.getClass(), (f) -> f.getAnnotation(Data.class) != null)) {
        	if (fields.length > 0 && !Arrays.asList(fields).contains(field.getName())) continue;
        	Data ctrl = field.getAnnotation(Data.class);        	
			try {
	        	if (ctrl.enumClass() != Enum.class) {
		        	List<?> enumConsts = ReflectUtils.getEnumValues(ctrl);
		        	for (Object enumVal : enumConsts) {
		        		// A DialogException stops the loop at the first invalid field, and fields
		        		// handled before it have already been written. Reflection errors are only
		        		// logged, and the loop moves on to the next field.
		        		transferField(prefix, out, field, target, (Enum<?>)enumVal);
		        	}            			                	
	        	} else transferField(prefix, out, field, target, null);
			} catch (IllegalArgumentException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
				AppUtils.logError(e);
			}
        }
	}
    /**
     * Получить синопсис изменений по сравнению с сохраненными данными
     * @param target Цель для сравнения
     * @return Список наименований измененных полей
     */
	public final Set<String> getChangedFields(Object target) {
		// Returns null before any snapshot has been taken. A field counts as changed when
		// Objects.deepEquals finds a difference from its stored copy, so arrays are compared
		// element by element. An empty Optional stands for null.
		if (snapshot == null) return null;
		return snapshot.entrySet().stream().filter((e) -> {
			try {
				e.getKey().setAccessible(true);
				return !Objects.deepEquals(e.getKey().get(target), e.getValue().orElse(null));
			} catch (IllegalArgumentException | IllegalAccessException ex) {
				AppUtils.logError(ex);
				return false;
			}
		}).map((e) -> e.getKey().getName()) .collect(Collectors.toSet());
	}
    /**
     * Восстановить значения сохраненного состояния для объекта
     * @param target Цель для восстановления
     */
	public final void restoreSnapshot(Object target) {
		if (snapshot == null) return;
		// Writes the stored copies themselves back into the target, so afterwards the target and
		// the snapshot share those objects, and later in-place changes affect both.
		snapshot.forEach((t,u) -> {
			try {
				t.setAccessible(true);
				t.set(target, u.orElse(null));
			} catch (IllegalArgumentException | IllegalAccessException ex) {
				AppUtils.logError(ex);
			}
		});
	}
	/**
	 * Values are wrapped in Optional because Collectors.toMap rejects null values, so a null field
	 * is kept as Optional.empty().
	 */
	private Map<Field, Optional<Object>> snapshot;
	/**
	 * Set by takeSnapshot and read by loadSettings and saveSettings, so those two require a
	 * snapshot to have been taken first.
	 */
	private Object fromObject;
    /**
     * Сохранить текущее состояние для дальнейшего сравнения
     * @param fromObject Цель сравнения
     */
	public final void takeSnapshot(Object fromObject) {
		this.fromObject = fromObject;
		// Copies are taken so that in-place edits show up as changes. EnumSet, BitSet and Point
		// are cloned, arrays copied recursively, and Lists copied into a new list sharing their
		// elements. Any other object is kept by reference, so only replacing it with another
		// object counts as a change.
		snapshot = ReflectUtils.getFields(fromObject.getClass(), (f) -> f.getAnnotation(Data.class)!=null).stream().collect(
				Collectors.toMap(Function.identity(), (f) -> {
					try {
						f.setAccessible(true);
						Object v = f.get(fromObject);
						if (v == null) return Optional.empty();
						if (f.getType().isPrimitive()) return Optional.of(v);
						if (v instanceof EnumSet) return Optional.of((Object)((EnumSet<?>)v).clone());
						if (v instanceof BitSet) return Optional.of((Object)((BitSet)v).clone());
						if (v instanceof Point) return Optional.of((Object)((Point)v).clone());
						if (v.getClass().isArray()) return Optional.of(copyArray(v));
						if (List.class.isAssignableFrom(f.getType())) {							
							final List<?> copyList = ((List<?>)v).stream().map((value) -> value).collect(Collectors.toList());
							return Optional.of(copyList);
						}
						return Optional.ofNullable(v);
					} catch (IllegalArgumentException | IllegalAccessException ex) {
						AppUtils.logError(ex);
					}
					return Optional.empty();
				}));
	}
	private static Object copyArray(Object array) {
		// Keeps the original component type and recurses into nested arrays, so an int[][] copy
		// gets fresh rows; other elements are shared, not copied.
		int length = Array.getLength(array);
		Object copy = Array.newInstance(array.getClass().getComponentType(), length);
		for (int i = 0; i < length; i++) {
			Object item = Array.get(array, i);
			Array.set(copy, i, item != null && item.getClass().isArray() ? copyArray(item) : item);
		}
		return copy;
	}
    /**
     * Загрузить сохраненные для полей данных параметры
     */
	public final void loadSettings() {
		// Reloads settings into the object given to the last takeSnapshot call.
		applySettings(fromObject);
	}
    /**
     * Заполнить поля объекта из сохраненных параметров
     * @param fromObject Объект с аннотированными полями
     */
	public static void applySettings(Object fromObject) {
        // Data.group is the settings key; fields with an empty group are skipped. Data.visible
        // picks the store, and Data.description gives the default text. Example: description "5"
        // on an int field gives 5 when the key is absent. Doubles ignore the default and fall back
        // to 0. A StorageFile is rebuilt from its stored path, giving null when none is stored.
        // Other types are left unchanged.
        ReflectUtils.getFields(fromObject.getClass(), (f) -> f.getAnnotation(Data.class) != null).stream().forEach((f) -> {			
	    	Data ctrl = f.getAnnotation(Data.class);
	    	final String key = ctrl.group();
	    	final String defValue = ctrl.description();
			if (!key.isEmpty()) {
				try {
					Classes type = Classes.fromType(ReflectUtils.getValueType(f));				
					Parameters params = AppFrame.getInstance().getStore(ctrl.visible());
					f.setAccessible(true);
					switch(type) {
						case INTEGER:
							f.setInt(fromObject, params.getInt(key, defValue.isEmpty() ? 0 : Integer.parseInt(defValue)));
							break;
						case DOUBLE:
							Object obj = params.get(key);
							f.setDouble(fromObject, obj == null ? 0d : (double)obj);
							break;
						case BOOL:
							f.setBoolean(fromObject, params.getBoolean(key, defValue.isEmpty() ? false : Boolean.parseBoolean(defValue)));
							break;
						default:
							if (ReflectUtils.getValueType(f) == StorageFile.class) {
								f.set(fromObject, Optional.ofNullable(params.getString(key)).map((n) -> {
									return FileStorageFactory.getInstance().getFile(n);
								}).orElse(null));
							}else
							if (ReflectUtils.getValueType(f) == String.class)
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
     * Сохранить в настройках данные поля
     * @return true, если сохранялись поля с признаком visible
     */
	public final boolean saveSettings() {
		// Mirrors applySettings field by field: numbers and booleans are stored as they are, a
		// StorageFile as its description() text or null, and Strings directly. The returned flag
		// is true when at least one field with a non-empty group was saved to the visible store.
		final Object fromObject = this.fromObject;		
		AtomicBoolean userSave = new AtomicBoolean();
        ReflectUtils.getFields(fromObject.getClass(), (f) -> f.getAnnotation(Data.class) != null).stream().forEach((f) -> {			
	    	Data ctrl = f.getAnnotation(Data.class);
	    	final String key = ctrl.group();
			if (!key.isEmpty()) {
				try {				
					Classes type = Classes.fromType(ReflectUtils.getValueType(f));				
					
					boolean visible = ctrl.visible(); 
					if (visible) userSave.set(true);
					Parameters params = AppFrame.getInstance().getStore(visible);
					f.setAccessible(true);
					switch(type) {
						case INTEGER:
							params.setInt(key, f.getInt(fromObject));
							break;
						case DOUBLE:
							final double value = f.getDouble(fromObject);
							params.put(key, value);
							break;
						case BOOL:
							final boolean value2 = f.getBoolean(fromObject);
							params.put(key, value2);
							break;
						default:
							if (ReflectUtils.getValueType(f) == StorageFile.class) {
								String filePath = Optional.ofNullable((StorageFile)(f.get(fromObject))).map((val) -> {
									return val.description();
								}).orElse(null);
								params.put(key, filePath);
								break;
							}
							if (ReflectUtils.getValueType(f) == String.class) {
								final String value3 = (String)f.get(fromObject);
								params.put(key, value3);			
							}
							break;
					}
				} catch (IllegalArgumentException | IllegalAccessException ex) {
					AppUtils.logError(ex);
				}
			}
		});
        // Reads the flag set by the loop; AtomicBoolean is used because a lambda cannot assign a
        // local variable.
        return userSave.get();
	}
}
