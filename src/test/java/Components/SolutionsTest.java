package Components;

import static Components.ComponentsFixture.edt;
import static Components.ComponentsFixture.field;
import static Components.ComponentsFixture.find;
import static Components.ComponentsFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import Comps.ArchiveIf;
import Comps.Scheme.AccChoice;
import Comps.Scheme.AccChoiceEditor;
import Comps.Scheme.AccChoices;
import Comps.Scheme.AccSubChoices;
import Comps.Scheme.Rules;
import Comps.Scheme.RulesG;
import Comps.Scheme.RulesN;
import Comps.Scheme.RulesP;
import Comps.Scheme.RulesS;
import Comps.Scheme.RulesT;
import Comps.Scheme.RulesU;
import Comps.Scheme.SchemeArchive;
import Comps.Scheme.Schemes;

import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.dialogs.DataPage;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Solutions: the schemes and their rules ({@code cfg/rules}) the program loads at its start, and the
 * accessory-choices dialog ({@code AccChoices} with {@code AccChoiceEditor}) that fills a series' choices
 * per scheme; the choices go to the {@code SoluzioniA} folder.
 */
@Timeout(90)
class SolutionsTest {
	@Test
	void rulesLoadedAtTheStartDriveTheAccessoryChoicesDialog() throws Exception {
		// The rules are written by the first start and read by the second, which loads cfg/rules
		// as it starts.
		ComponentsFixture first = ComponentsFixture.start();
		Files.createDirectories(first.dataRoot.resolve("cfg"));
		SchemeArchive rules = new SchemeArchive();
		Schemes casement = new Schemes();
		casement.m_id = "Anta";
		casement.m_regola = "R1";
		rules.getSchemes().add(casement);
		set(rules, "rulesByName", new HashMap<>(java.util.Map.of("R1", new ArrayList<Rules>(List.of(new RulesN())))));
		ArrayList<ArrayList<Integer>> indices = new ArrayList<>();
		// One index list per Scheme, in enum order; only casement gets index 0, the single scheme
		// "Anta".
		for (Schemes.Scheme s : Schemes.Scheme.values())
			indices.add(new ArrayList<>(s == Schemes.Scheme.casement ? List.of(0) : List.of()));
		set(rules, "schemeIndices", indices);
		first.app.getStorage("cfg").resolve("rules").writeObject(rules);
		try (ComponentsFixture f = first.restart()) {
			assertEquals(List.of("Anta"), f.app.schemeArchive.schemesOf(EnumSet.of(Schemes.Scheme.casement))
					.map(s -> s.m_id).collect(Collectors.toList()));
			AccChoices choices = new AccChoices();
			choices.put("SER", new AccSubChoices());
			DataPage page = edt(() -> {
				DataPage p = choices.openDialog(f.app);
				p.commit(false);
				// show the schemes without choices too
				find(p, JToggleButton.class).get(0).doClick();
				return p;
			});
			JTree tree = find(page, JTree.class).get(0);
			// open the tree (its nodes load their children in the background) and pick the scheme
			for (int round = 0; round < 4; round++) {
				edt(() -> {
					for (int row = 0; row < tree.getRowCount(); row++)
						tree.expandRow(row);
					return null;
				});
				Thread.sleep(300);
			}
			edt(() -> {
				tree.setSelectionRow(tree.getRowCount() - 1);
				JTable table = find(find(page, AccChoiceEditor.class).get(0), JTable.class).get(0);
				// Column 1 takes the accessory code and column 3 the count; the text "2" comes
				// back as the number 2.
				table.setValueAt("DOMA01", 0, 1);
				table.setValueAt("2", 0, 3);
				return null;
			});
			// Only the committed dialog writes the choices into SER.
			edt(() -> page.commit(true));
			assertEquals("DOMA01", choices.get("SER").map(0).get("").get(0).m_id);
			assertEquals(2, choices.get("SER").map(0).get("").get(0).m_howmany);
		}
	}

	@Test
	void rulesWithAnEmptiedChoiceAreWrittenAndReadBack() throws Exception {
		// Every rule gets a choice emptied to null, and the write then read back must keep going.
		RulesG g = new RulesG();
		g.m_pos = null;
		RulesN n = new RulesN();
		n.m_section = null;
		RulesP p = new RulesP();
		p.m_style = null;
		p.m_open = null;
		RulesS s = new RulesS();
		s.m_pos = null;
		s.m_section = null;
		RulesT t = new RulesT();
		t.m_style = ArchiveIf.Style.normal;
		t.m_open = null;
		RulesU u = new RulesU();
		u.m_shape = null;
		SchemeArchive rules = new SchemeArchive();
		set(rules, "rulesByName", new HashMap<>(Map.of("R1", new ArrayList<Rules>(List.of(g, n, p, s, t, u)))));
		set(rules, "schemeIndices", new ArrayList<>());
		try (ComponentsFixture f = ComponentsFixture.start()) {
			Files.createDirectories(f.dataRoot.resolve("cfg"));
			StorageItem file = f.app.getStorage("cfg").resolve("rules");
			file.writeObject(rules);
			// rulesByName is private, so it is read by reflection from the archive fromStorage
			// builds.
			List<?> back = ((Map<String, List<?>>) field(rules, "rulesByName").get(SchemeArchive.fromStorage(file))).get("R1");
			assertNull(((RulesG) back.get(0)).m_pos);
			// A null section in RulesN is read back as primo.
			assertEquals(Rules.SectionP.primo, ((RulesN) back.get(1)).m_section);
			assertNull(((RulesP) back.get(2)).m_style);
			assertNull(((RulesP) back.get(2)).m_open);
			assertNull(((RulesS) back.get(3)).m_section);
			// A null opening in RulesT is read back as any; the other nulls stay null.
			assertEquals(RulesT.Tamp.any, ((RulesT) back.get(4)).m_open);
			assertNull(((RulesU) back.get(5)).m_shape);
		}
	}

	@Test
	void accessoryCodesAreRenamedBesideADeletedSeries() {
		AccChoice choice = new AccChoice();
		choice.m_id = "DOMA01";
		AccSubChoices series = new AccSubChoices();
		series.add(new HashMap<>(Map.of("DOMP01", new ArrayList<>(List.of(choice)))));
		AccChoices choices = new AccChoices();
		choices.put("SER", series);
		// the series the user deleted in the choices' tree
		choices.put("OLD", null);
		choices.renameSeries("DOMA01", "DOMA02", false);
		assertEquals("DOMA02", choice.m_id);
	}
}
