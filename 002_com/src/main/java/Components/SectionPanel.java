/*
 * Editor panel for profile sections in the components archive. It binds annotated fields (system,
 * code, description, key and record) to generated controls, and it builds a filtered search list.
 * It reads and writes KeyP keys and their RecordSection records in the archive of
 * Components_2.instance(). On commit it splits the chosen id into system and code and reloads the
 * record; when cancellato is true it then recomputes the coupled state from the profile's use
 * records before storing. Other methods duplicate a profile with its uses, associations and
 * finished profiles, bulk-update discounts, apply DiscountSection price rules and build two
 * printable row tables, all working on the shared m_id and m_record.
 */
package Components;

import Comps.ArchiveIf;
import Comps.ArchiveIf.Use;
import Comps.Discount.DiscountAccessory;
import Comps.Discount.DiscountSection;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.Coupled;
import Comps.compsarchive.IconLoader;
import Comps.compsarchive.KeyIconEx;
import Comps.compsarchive.KeyM;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyPF;
import Comps.compsarchive.KeyPS;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.KeySP;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.RecordSection;
import Comps.compsarchive.RecordUse;

import com.beldenex.db.KeyEx;
import com.mirivia.printing.StyledText;
import com.mirivia.swingEx.combo.IconList;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.dialogs.EditPanel;
import com.mirivia.swingEx.dialogs.SingleContentDialog;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GroupedFlowLayout;
import com.mirivia.utils.Utils;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListModel;

/**
 * Schermata modifica/inserimento anagrafiche sezioni profilati
 */
public class SectionPanel extends ItemEditorPanel {
    /**
     * Labels for the discount form's use combo. Indices 0 to 2 select one preset use set, 3
     * selects sections in none of them and 4 selects all, matching the switch in loadData.
     */
    private final String[] useNames = new String[] {
        ArchiveIf.presetUses[0].toString(),
            ArchiveIf.presetUses[1].toString(),
            ArchiveIf.presetUses[2].toString(),
        Components_2.resources.getString("Tutti_tranne_i"),
        Components_2.resources.getString("Tutti")
    };

    final class DiscountUpdateForm extends EditPanel<DiscountUpdateForm> {
        @Data(control=Ctrl.ComboBox,title="Impiego")
        int use;
        @Data(control=Ctrl.ComboBox,title="Caratteristiche",options={"Termico","Normale","Legno","Tutti"})
        int kind;
        @Data(control=Ctrl.ComboBoxEx,title="Serie",required=true)
        String series;
        @Data(control=Ctrl.TextField,title="Sconto",multiline=true)
        double[] m_discounts;
        public DiscountUpdateForm() {
            super(new GroupedFlowLayout());
            // Default use is useNames.length-1, which is 4 with five labels, the value the switch
            // in loadData leaves unfiltered.
            use = useNames.length-1;
            // Kind 3 is the fourth option, which no case of the kind switch in loadData tests, so
            // every section passes.
            kind = 3;
            // Exactly three values, because loadData copies the first three into each matching
            // record's m_discount.
            m_discounts = new double[3];
            createControlsIn(getClass(),Components_2.resources,this);
            // Set after createControlsIn, because the use combo only exists once the controls have
            // been generated.
            setListModel("use",new DefaultComboBoxModel<>(useNames));
        }
    }
    /**
     * The same instance is reused for every loadData prompt.
     */
    private final DiscountUpdateForm discountForm = new DiscountUpdateForm();

    /**
     * Alias of the inherited panels array. The constructor fills slots 0 to 5 before generating
     * controls into it.
     */
    final JPanel X[] = panels;

    /**
     * Search criteria. setupPanel pushes them into the filter controls, and listItems reads them
     * back before filtering.
     */
    public static class SearchFilter {
        @Data(control=Ctrl.ComboBoxEx,title="Sistema")
        String sys;
        @Data(control=Ctrl.ComboBoxEx,title="Serie",required=true)
        String series;
        @Data(control=Ctrl.ComboBoxEx,title="Impiego",required=true)
        Use use;
        /**
         * -1 accepts any profile, 0 only profiles whose coupled state is No, and 1 any other
         * state; these match the items set in setupPanel.
         */
        @Data(control=Ctrl.ComboBoxEx,title="Accoppiati",required=true)
        int comp = -1;
        @Data(control=Ctrl.TextField,title="Codice")
        String code;
    };
    /**
     * Kept across searches; buildRows also reads its use to choose which use rows to list.
     */
    private final SearchFilter filter = new SearchFilter();
    
    @Data(control=Ctrl.ComboBoxEx,title="Sistema",required=true)
    private String m_system;
    @Data(control=Ctrl.TextField,title="Codice",required=true,helpText="#")
    private String m_code;
    @Data(control=Ctrl.TextField,title="Descrizione")
    String m_descrR;
    /**
     * Current section key, null until setKey, duplicate or validateInput assigns one; duplicate
     * and tryCommit return early while it is null.
     */
    @Data(control=Ctrl.Indirect)
    KeyP m_id = null;
    /**
     * Record of m_id. onCommit, duplicate and validateInput replace it, and onCommit stores it
     * with the key.
     */
    @Data(control=Ctrl.Indirect)
    RecordSection m_record;
    
    private final SingleContentDialog shutterDialog = new SingleContentDialog<>(Components_2.instance(),
                                       Components_2.resources.getString("Blocco_Persiana"));
    private final ShutterPage shutterPage = new ShutterPage();

    /**
     * Each of the six panels gets its own layout before createControlsIn places the annotated
     * controls in them; X[5] lays its children out horizontally.
     */
    public SectionPanel() {
        X[0] = new JPanel(new GroupedFlowLayout(3,true));
        X[1] = new JPanel(new GroupedFlowLayout());
        X[2] = new JPanel();
        X[3] = new JPanel(new GroupedFlowLayout(2,false,true));
        X[4] = new JPanel(new GroupedFlowLayout(2,false));
        X[5] = new JPanel();
        X[5].setLayout(new BoxLayout(X[5],BoxLayout.X_AXIS));
        createControlsIn(getClass(), Components_2.resources, X);
    }
    // Verifica codice duplicato
    public final void validateCode() throws ValidationException {
        // Only checked while editing. The id is rebuilt as system followed by code, so m_id itself
        // is changed even when the check throws.
        if (editing) {
            m_id.setId(m_system+m_code);
            if (m_id.isIn(Components_2.instance().compsArchive))
                throw new ValidationException(Components_2.resources.getString("Code_exists"));
        }
    }

    @Override
    public final void onCommit(boolean cancellato) throws ValidationException {
        if (!cancellato) {
            final String key;
            // An empty id means nothing is selected, so system and code are blanked and dirty is
            // cleared.
            if ((key = getID()).isEmpty()) {
                dirty = false;
                m_system = new String();
                m_code = new String();
            } else {
                // The id splits back into its system prefix and code suffix, the reverse of the
                // concatenation in validateCode.
                m_system = ArchiveIf.prefix(key);
                m_code = ArchiveIf.suffix(key);
                // A fresh record is filled by update, whose return value becomes the description.
                m_record = new RecordSection();
                m_descrR = m_id.update(Components_2.instance().compsArchive,m_record);
                // Profilo usato in qualche multiplo
                dirty = Utils.<KeyM>streamOf(Components_2.instance().compsArchive.entriesOf(CompsArchive.Idxs.Multiple))
                        .anyMatch(m -> m.m_profilo.equals(key));
            }
        }
        // Runs for both flag values; the steps after the next line run only when cancellato is
        // true.
        commitCurrent(cancellato);
        if (!cancellato) return;
        // Verifico se qualche impiego ha accoppiati
        RecordUse b_used = new RecordUse();
        // One RecordUse buffer is reused. Each use key of this profile is loaded into it, and the
        // match stops at the first use whose composite list is not empty.
        final boolean kitted = Utils.streamOf(Components_2.instance().compsArchive.iterate(new KeyU(m_id.id())))
               .anyMatch(k -> {k.update(Components_2.instance().compsArchive,b_used);
                               return !b_used.m_composite.isEmpty();});
        // With couplings, a No state becomes Sep while any other state is kept; without couplings
        // the state is forced back to No.
        if (kitted) {
            if (m_id.m_accoppiato==KeyP.Composite.No)
                m_id.m_accoppiato = KeyP.Composite.Sep;
        } else {
            m_id.m_accoppiato = KeyP.Composite.No;
        }
        // Se composito unico, azzero le quote degli accoppiati
        if (m_id.m_accoppiato == KeyP.Composite.Un) {
            // Each use record of the profile is fetched, and every Coupled entry in it gets its
            // five offsets set to 0.0.
            Utils.streamOf(Components_2.instance().compsArchive.iterate(new KeyU(m_id.id()))).forEach(k ->{
               for (Coupled cpl : ((RecordUse)k.getRecord(Components_2.instance().compsArchive)).m_composite) {
                    cpl.m_aL = 0.0;
                    cpl.m_aR = 0.0;
                    cpl.m_battuta = 0.0;
                    cpl.m_diffH = 0.0;
                    cpl.m_diffL = 0.0;
                }
            });
        }
        // Stores key, record and description together; editing is passed as the last argument.
        m_id.set(Components_2.instance().compsArchive,m_record,m_descrR,
                editing);
    }
    @Override
    final DataPage[] createTabs() {
        return new DataPage[] {
            new ArchiveProfilePanel(this),
            new CommercialPanel(this),
            new AccessoryPanel(this),
            new CoupledPanel(this)
        };
    }
    @Override
    public final boolean setupPanel(DataPanel p,
                                      Consumer<JComponent> onChange) {
        // Controls come from SearchFilter's annotations rather than this class, so they bind to
        // the filter object.
        DataPanel.createControlsIn(SearchFilter.class,Components_2.resources, p);
        // The system list and the series list come from the same call and differ only in the last
        // argument.
        ItemListModel arch = new ItemListModel<>(
                new KeyS().buildSeriesItems(Components_2.instance().compsArchive,
                        EnumSet.of(CompsArchive.Defaults.pr), true));
        p.setListModel("sys", arch);
        p.setListModel("series", new ItemListModel<>(
                new KeyS().buildSeriesItems(Components_2.instance().compsArchive,
                        EnumSet.of(CompsArchive.Defaults.pr), false)));
        // Every Use value is listed, with Empty shown as "----", which listItems treats as no use
        // filter; the items are then sorted.
        p.setListModel("use", new ItemListModel<>(Arrays.stream(ArchiveIf.Use.values())
                .map((k) -> new ListItem<>(k,
                        k==Use.Empty?"----":k.toString()))
                .sorted()));
        // Items carry the values -1, 0 and 1, which listItems interprets as SearchFilter.comp.
        p.setListModel("comp", new ItemListModel<>(Arrays.asList(new ListItem[] {
           new ListItem<>(-1,"----"),
           new ListItem<>(0,Components_2.resources.getString("No")),
           new ListItem<>(1,Components_2.resources.getString("Yes"))
        })));
        // Changes in the four combos call onChange; the code field gets no handler here.
        p.addActionHandler("sys", onChange);
        p.addActionHandler("series", onChange);
        p.addActionHandler("use", onChange);
        p.addActionHandler("comp", onChange);
        try {
            // Pushes the filter's current values into the controls; listItems reads them back with
            // true. A ValidationException here is ignored and setup still returns true.
            p.transferFields(false, filter);
            // When there is more than one system entry, the one at index 1 is selected instead of
            // the first.
            if (arch.getSize()>1)
                ((SearchComboBox)p.findTypedComponent("sys"))
                    .setSelectedIndex(1);
        } catch (ValidationException ex) {
        }
        return true;
    }

    @Override
    final Stream<ListItem<KeyIconEx>> listItems(DataPanel p, IconList l) 
            throws ValidationException {
        // Carico tutte le icone
        IconLoader.prioritize(l);
        // Leggo i filtri
        p.transferFields(true, filter);
        // Lowercased once, with the suffix lowercased below as well, so the code match ignores
        // case.
        filter.code = filter.code.toLowerCase();
        // Sections are searched from the system key in idComparator order and must pass four
        // tests. An empty series passes, otherwise a KeySP link must exist; Use.Empty passes,
        // otherwise that KeyU must exist; comp is checked as described in SearchFilter. A
        // non-empty code must occur in the suffix, and quoting makes regex characters literal.
        // Example: code "ab" keeps suffix "XAB12", since "xab12" matches ".*ab.*".
        return Utils.streamOf(Components_2.instance().compsArchive.search(new KeyP(filter.sys), KeyP.idComparator))
                    .filter(k -> {
                        // Filtro per serie, impiego, accoppiati e codice
                        return (filter.series.isEmpty()
                                || (new KeySP(filter.series, k.id())).isIn(Components_2.instance().compsArchive)) &&
                                (filter.use == Use.Empty
                                || (new KeyU(k.id(),filter.use)).findIdentical(Components_2.instance().compsArchive) != null) &&
                                (filter.comp < 0 || 
                                    (filter.comp==0?k.m_accoppiato==KeyP.Composite.No:
                                         k.m_accoppiato != KeyP.Composite.No)) &&
                                !(!filter.code.isEmpty() &&
                                      !ArchiveIf.suffix(k.id()).toLowerCase().matches(".*"+Pattern.quote(filter.code)+".*")
                                );
                    })
                    .map(k -> k.toKeyComboItem(Components_2.instance().compsArchive, l));
    }

    @Override
    public final KeyIconEx currentKey() {
        return m_id;
    }

    @Override
    public final void setKey(KeyIconEx key) {
        // The key must be a KeyP; any other KeyIconEx fails the cast.
        m_id = (KeyP)key;
    }

    @Override
    final boolean isReadOnly2() {
        return true;
    }

    @Override
    final void duplicate(String code) throws ValidationException {
        // Without a current key there is nothing to copy, and the call does nothing.
        if (m_id == null) return;
        RecordSection newSection = new RecordSection();
        // The current record's content is passed into the new record through accept.
        m_record.accept(newSection);
        // The copy keeps the current system prefix and takes code as its suffix.
        KeyP newProfile = new KeyP(ArchiveIf.prefix(m_id.id())+code);
        // Creo i dati principali del profilo
        newProfile.m_shape = m_id.m_shape;
        // Both BitSets are cloned so the original and the copy do not share flag or position sets.
        newProfile.flagSet = (BitSet)m_id.flagSet.clone();
        newProfile.m_tracks = m_id.m_tracks;
        newProfile.m_style = m_id.m_style;
        newProfile.m_sashOnFrame = m_id.m_sashOnFrame;
        newProfile.m_way = m_id.m_way;
        newProfile.m_tubol = m_id.m_tubol;
        newProfile.m_pos = (BitSet)m_id.m_pos.clone();
        newProfile.m_accoppiato = m_id.m_accoppiato;
        newProfile.m_tickness = m_id.m_tickness;
        // Controllo che il codice non esista
        if (newProfile.isIn(Components_2.instance().compsArchive))
            throw new ValidationException(Components_2.resources.getString("Code_exists"));     
        // Creo il profilo così ottenuto
        newProfile.set(Components_2.instance().compsArchive,newSection,m_descrR,true);
        // Copio gli impieghi
        RecordUse newKitted = new RecordUse();
        // Each use is loaded into one shared buffer, copied into its own fresh RecordUse, then
        // stored under the new id with the same use.
        for (KeyU k : Components_2.instance().compsArchive.findAll(new KeyU(m_id.id()))) {
            final KeyU toDuplicate = k;
            toDuplicate.update(Components_2.instance().compsArchive, newKitted);
            RecordUse duplicated = new RecordUse();
            newKitted.accept(duplicated);
            new KeyU(newProfile.id(),toDuplicate.m_use).set(Components_2.instance().compsArchive,duplicated,null,true);
        }
        // Copio le associazioni del profilo
        for (KeyPS k : Components_2.instance().compsArchive.findAll(new KeyPS(m_id.id()))) {
            new KeyPS(newProfile.id(),k.label).isRegistered(Components_2.instance().compsArchive);
        }
        // Copio prezzi e lunghezze barra
        for (KeyPF k : Components_2.instance().compsArchive.findAll(new KeyPF(m_id.id()))) {
            new KeyPF(newProfile.id(),k.suffix,k.m_price,k.m_barLen).isRegistered(Components_2.instance().compsArchive);
        }
        // Ora mi posiziono sul nuovo profilo
        m_id = newProfile;
        m_record = newSection;
    }
    // Nuovo profilo: mantengo alcuni valori del precedente
    @Override
    public final boolean validateInput() {
        // Values carried over from the current profile when one exists. Without one they start at
        // zero, normal material, not reversible and one track.
        double prev0=0.0,prev2=0.0,prev3=0.0,prev6=0.0,prev7=0.0,prev8=0.0,prev10=0.0;
        KeyP.Material prevMat = KeyP.Material.normal;
        boolean prevA=false;
        byte prev5 = 1;
        if (m_id != null) {
            prev0 = m_record.m_altezzaSq1;
            prev2 = m_record.m_altezzaSq2;
            prev3 = m_record.m_larghezzaSq1;
            prev6 = m_record.m_larghezzaSq2;
            prev7 = m_record.m_sezione;
            prevMat = m_record.m_mat;
            prevA = m_record.m_reversibile;
            prev8 = m_record.m_rifInfilare;
            prev10 = m_id.m_tickness;
            prev5 = m_id.m_tracks;
        }
        // A blank key with an empty id and a fresh record replace the current ones, and clear
        // applies the defaults before the saved values are written back.
        dirty = false;
        m_record = new RecordSection();
        m_descrR = new String();
        m_id = new KeyP("");
        clear();
        // Ripristino parziale
        m_record.m_sezione = prev7;
        m_id.m_tracks = prev5;
        m_record.m_mat = prevMat;
        m_record.m_altezzaSq1 = prev0;
        m_record.m_altezzaSq2 = prev2;
        m_record.m_larghezzaSq1 = prev3;
        m_record.m_larghezzaSq2 = prev6;
        m_record.m_reversibile = prevA;
        m_record.m_rifInfilare = prev8;
        m_id.m_tickness = prev10;
        // Discounts and jx, jy, wx and wy are always zero for the new profile, whatever the
        // previous one held.
        m_record.m_discount[0] = 0.0;
        m_record.m_discount[1] = 0.0;
        m_record.m_discount[2] = 0.0;
        m_record.m_jx = 0.0;
        m_record.m_jy = 0.0;
        m_record.m_wx = 0.0;
        m_record.m_wy = 0.0;
        return true;
    }

    @Override
    public final void undo() {
        // Unlike validateInput, heights and widths are left as they are; the other carried values
        // are reset to fixed defaults.
        clear();
        // Ripristino parziale
        m_record.m_sezione = 0.0;
        m_id.m_tracks = 1;
        m_record.m_mat = KeyP.Material.normal;
        m_record.m_reversibile = false;
        m_record.m_rifInfilare = 0.0;
        m_id.m_tickness = 0.0;
        refreshView(false);
    }

    /**
     * Defaults shared by validateInput and undo, including a minimum scrap of 200.0. Both m_id and
     * m_record must be non-null.
     */
    private void clear() {
        m_id.flagSet.clear();
        m_id.m_style = ArchiveIf.Style.normal;
        m_id.m_sashOnFrame = ArchiveIf.Sof.antaSormonto;
        m_id.m_pos.clear();
        m_record.m_minScrap = 200.0;
        m_id.m_shape = ArchiveIf.Shape.T;
        m_id.m_tubol = ArchiveIf.Tubol.normale;
        m_id.m_way = ArchiveIf.Way.anyWay;
    }

    @Override
    final boolean canSave() {
        return true;
    }

    @Override
    public final void loadData() {
        // The series list is rebuilt on every call with no defaults, so it reflects the archive
        // when the prompt opens.
        discountForm.setListModel("series",new ItemListModel<>(
            new KeyS().buildSeriesItems(Components_2.instance().compsArchive,
                    EnumSet.noneOf(CompsArchive.Defaults.class), false)));
        // Nothing changes if the selection is not confirmed or the prompt is cancelled.
        if (!confirmSelection() || !discountForm.editWithPrompt(Components_2.resources.getString("Aggiorna_sconti1"), discountForm, false))
            return;
        // One set of section ids per preset use; set k is tested when use k is chosen, for k from
        // 0 to 2.
        List<Set<String>> useUpSets = Components_2.instance().compsArchive.useUpSets();
        // controlla connessione con serie
        Iterator<KeySP> rangeIterator = Components_2.instance().compsArchive.iterate(new KeySP(discountForm.series));
        while (rangeIterator.hasNext()) {
            KeySP s;
            String currSec = (s=rangeIterator.next()).id();
            boolean condOk = true;
            // Example: use 1 keeps ids in the second set, 3 keeps ids in no set, and 4 matches no
            // case, so every id is kept.
            switch (discountForm.use) {
                case 0:case 1:case 2:
                    condOk = useUpSets.get(discountForm.use).contains(currSec);
                    break;
                case 3:
                    condOk = !useUpSets.stream()
                            .anyMatch(s1 -> s1.contains(currSec));
                    break;
            }
            // ottieni sezione e controlla termico
            if (condOk) {
                KeyP currP;
                // A linked id with no section key stops the whole update with
                // IllegalArgumentException, after earlier sections in the loop have already
                // received the copy.
                if ((currP = (KeyP)new KeyP(currSec).findIdentical(Components_2.instance().compsArchive)) == null)
                    throw new IllegalArgumentException();
                RecordSection currRec = (RecordSection)currP.getRecord(Components_2.instance().compsArchive);
                // Kind 0 keeps thermal sections of normal material, 1 non-thermal ones of normal
                // material, 2 any other material, and 3 applies no test. Matching sections get the
                // three form discounts copied into m_discount.
                switch (discountForm.kind) {
                    case 0:
                        condOk = currRec.m_termico && currRec.m_mat == KeyP.Material.normal;
                        break;
                    case 1:
                        condOk = !currRec.m_termico && currRec.m_mat == KeyP.Material.normal;
                        break;
                    case 2:
                        condOk = currRec.m_mat != KeyP.Material.normal;
                        break;
                }
                // applica lo sconto
                if (condOk) System.arraycopy(discountForm.m_discounts, 0, currRec.m_discount, 0, 3);
            }
        }
        // A single commit after all sections have been processed.
        commit(false);
        
    }
    // Carico e mostro il pannello dello shutter
    final void showShutterDialog() {
        // The use is set before the page is added and shown.
        shutterPage.m_use = ArchiveIf.Use.ShutterSlat;
        shutterDialog.addPage(shutterPage);
        shutterDialog.showDialog();
    }
    // Applicazione degli sconti
    @Override
    public final void applyDiscounts(List<DiscountSection> discounts,
                                       List<DiscountAccessory> discountAccessories) {
        // Every section in the archive is visited, with its series labels gathered from its KeyPS
        // links.
        Iterator<KeyP> iterator = Components_2.instance().compsArchive.entriesOf(CompsArchive.Idxs.Sections);
        while (iterator.hasNext()) {
            KeyP k;
            String icode = (k=iterator.next()).id();
            RecordSection profile = (RecordSection)k.getRecord(Components_2.instance().compsArchive);
            List<String> profileSeries = Utils.streamOf(Components_2.instance().compsArchive.iterate(new KeyPS(k.id())))
                    .map(s -> s.label).collect(Collectors.toList());
            // Applico solo a quelle applicabili (use e serie)
            for (DiscountSection discount : discounts) {
                // Applicability depends on series labels, material, thermal flag and the use found
                // for the id. Several discounts may apply to one section, each working on the
                // result of the previous one.
                if (discount.isApplicable(profileSeries,profile.m_mat,profile.m_termico,Components_2.instance().compsArchive.findUse(icode))) {
                    // Prezzi
                    for (RecordSection.Commercials comm : RecordSection.Commercials.values()) {
                        // Only the current price list changes, and bar length is skipped. The mask
                        // is 1 shifted by the ordinal minus 1: ordinal 1 gives 1, ordinal 2 gives
                        // 2, ordinal 3 gives 4.
                        if (comm!=RecordSection.Commercials.barLen)
                            profile.setCommercialValue(Components_2.instance().currPrice, comm,
                                discount.applyPrice(profile.getCommercialValue(Components_2.instance().currPrice,comm),true,1<<(comm.ordinal()-1)));
                    }
                    // Profilo Finito
                    Components_2.instance().compsArchive.iterate(new KeyPF(icode))
                        .forEachRemaining(k1 -> {
                           // Finished profile prices of the same section use mask 8.
                           k1.m_price[Components_2.instance().currPrice] = discount.applyPrice(k1.m_price[Components_2.instance().currPrice], true, 8); 
                        });
                }
            }
            
        }
    }

    @Override
    public final void deleteKey(KeyEx<CompsArchive.Idxs, CompsArchive.Sets> key) {
        Components_2.instance().compsArchive.deleteSection((KeyP)key);
    }
    // Tentativo di salvataggio (solo se il profilo ha associazioni)
    @Override
    public final boolean tryCommit() {
        // Nothing selected counts as success, without calling the base check.
        if (m_id == null) return true;
        if (!super.tryCommit()) return false;
        // Checked only after the base class accepts. At least one KeyPS association is required;
        // without one, an error dialog is shown and the save is refused.
        if (m_id != null && new KeyPS(m_id.id()).findFirst2(Components_2.instance().compsArchive)==null) {
            JOptionPane.showMessageDialog(Components_2.instance(),Components_2.resources.getString("No_Ass"),null,
                        JOptionPane.ERROR_MESSAGE);  
            return false;
        }
        return true;
    }
    
    @Override
    public final ArrayList<ArrayList<Object[]>> buildRows(ListModel<ListItem<KeyIconEx>> arch) {
        // One section record and one use record are reused for every row and overwritten by each
        // update.
        RecordSection sect = new RecordSection();
        RecordUse use = new RecordUse();
        // rows[0] holds section and finished-profile rows, and rows[1] holds the use rows.
        ArrayList<ArrayList<Object[]>> rows = new ArrayList<>();
        rows.add(new ArrayList<>());
        rows.add(new ArrayList<>());
        for (int i=0;i<arch.getSize();i++) {
            final KeyP pkey = (KeyP)arch.getElementAt(i).value;
            String mess = pkey.update(Components_2.instance().compsArchive,sect);
            // The code is bold when m_bPrint is false; the fourth column stays blank for the
            // section itself.
            rows.get(0).add(new Object[] {
                    ArchiveIf.prefix(pkey.id()),
                    new StyledText(ArchiveIf.suffix(pkey.id()),
                                sect.m_bPrint?EnumSet.noneOf(StyledText.Style.class)
                                :EnumSet.of(StyledText.Style.boldStyle)),
                    mess,
                    "", 
                    sect.m_peso, 
                    sect.m_perimetroTotale, 
                    sect.m_superfVista,
                    sect.m_resina,
                    sect.getCommercialValue(Components_2.instance().currPrice,RecordSection.Commercials.barLen),
                    Utils.formatCurrency(sect.getCommercialValue(Components_2.instance().currPrice,RecordSection.Commercials.Kg)), 
                    Utils.formatCurrency(sect.getCommercialValue(Components_2.instance().currPrice,RecordSection.Commercials.KgT)), 
                    Utils.formatCurrency(sect.getCommercialValue(Components_2.instance().currPrice,RecordSection.Commercials.Ml)),
                    sect.m_discount[0],
                    sect.m_discount[1],
                    sect.m_discount[2],
                    sect.m_minScrap
            });
            Iterator<KeyPF> pfIterator = Components_2.instance().compsArchive.iterate(new KeyPF(pkey.id()));
            while (pfIterator.hasNext()) {
                final KeyPF pFKey = pfIterator.next();
                    // Finished profile rows repeat the section data but take suffix, bar length
                    // and price from the KeyPF. Their Kg and KgT price columns are blank, and the
                    // code is plain text.
                    rows.get(0).add(new Object[] {
                            ArchiveIf.prefix(pkey.id()),
                            ArchiveIf.suffix(pkey.id()),
                            mess,pFKey.suffix,
                            sect.m_peso, 
                            sect.m_perimetroTotale, 
                            sect.m_superfVista,
                            sect.m_resina,
                            pFKey.m_barLen,
                            "", "", Utils.formatCurrency(pFKey.m_price[Components_2.instance().currPrice]),
                            sect.m_discount[0],
                            sect.m_discount[1],
                            sect.m_discount[2],
                            sect.m_minScrap
                        });
            }
                
            // Use rows follow the search filter's use; a null filter use becomes Use.Empty.
            Iterator<KeyU> usedIterator = Components_2.instance().compsArchive.iterate(new KeyU(pkey.id(),filter.use==null?Use.Empty:filter.use));
            while (usedIterator.hasNext()) {
                final KeyU uKey = (KeyU)usedIterator.next();
                uKey.update(Components_2.instance().compsArchive, use);
                // Each use row carries a 32 by 32 image of the section and, last, the description
                // of its CTS class.
                rows.get(1).add(new Object[] {
                        ArchiveIf.prefix(pkey.id()),
                        ArchiveIf.suffix(pkey.id()),
                        uKey.m_use.toString(),
                        IconLoader.renderImage(pkey.id(),new Dimension(32, 32)),
                        mess,sect.m_mat == null ? "" : sect.m_mat.toString(),
                        sect.m_reversibile?"x":"",
                        sect.m_termico?"x":"",
                        use.m_values[RecordUse.Values.quotaTubolare.ordinal()],
                        use.m_values[RecordUse.Values.alaBattuta.ordinal()],
                        use.m_values[RecordUse.Values.alaVetro.ordinal()],
                        use.m_values[RecordUse.Values.intestatura.ordinal()],
                        use.m_values[RecordUse.Values.spost.ordinal()],
                        use.m_values[RecordUse.Values.spostCentrale.ordinal()],
                        use.m_values[RecordUse.Values.spostSuperiore.ordinal()],
                        use.m_values[RecordUse.Values.spostInferiore.ordinal()],
                        use.m_values[RecordUse.Values.spostMarmo.ordinal()],
                        use.m_values[RecordUse.Values.spostVetroH.ordinal()],
                        use.m_values[RecordUse.Values.spostVetroL.ordinal()],
                        use.m_values[RecordUse.Values.giocoProfilo.ordinal()],
                        use.m_values[RecordUse.Values.controsagoma.ordinal()],
                        use.m_values[RecordUse.Values.compensazioneDa.ordinal()],
                        use.m_values[RecordUse.Values.compensazioneA.ordinal()],
                        use.m_values[RecordUse.Values.incTapparella.ordinal()],
                        use.m_values[RecordUse.Values.saldaturaPVC.ordinal()],
                        Components_2.instance().compsArchive.getDescr(CompsArchive.Idxs.CTS, use.m_classT)
                    });
            }
        }
        return rows;
    }
}
