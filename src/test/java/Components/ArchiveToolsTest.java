package Components;

import static Components.ComponentsFixture.edt;
import static Components.ComponentsFixture.field;
import static Components.ComponentsFixture.find;
import static Components.ComponentsFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.Scheme.AccChoice;
import Comps.Scheme.AccChoices;
import Comps.Scheme.AccSubChoices;
import Comps.Section.SectionInp;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsSolution;
import Comps.compsarchive.Coupled;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAF;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyPS;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.KeyW;
import Comps.compsarchive.PosDetails;
import Comps.compsarchive.RecordFinish;
import Comps.compsarchive.RecordSection;
import Comps.compsarchive.RecordUse;
import Comps.compsarchive.RecordWorks;

import com.mirivia.storage.StorageItem;
import com.mirivia.utils.Utils;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The archive tools of "Opzioni avanzate", which the demo mode hides (licence feature 1 and a full licence):
 * their actions are run as the menu runs them.
 */
@Timeout(90)
class ArchiveToolsTest {
	private ComponentsFixture f;
	private CompsArchive a;

	@BeforeEach
	void start() throws Exception {
		f = CompsSeed.start();
		a = f.archive();
		f.show(ArchiveIf.DocType.Finiture);
	}

	@AfterEach
	void close() throws Exception {
		f.close();
	}

	@Test
	void translationsExportedAreImportedIntoTheCurrentLanguage() throws Exception {
		// The translations are exported and imported for the current language, set here to
		// English.
		a.setLanguage("en", true);
		edt(() -> { new ExportDescriptionsAction(f.app, "").actionPerformed(null); return null; });
		Path text = Path.of(a.getStorage().description() + ".txt");
		List<String> lines = Files.readAllLines(text);
		// An untranslated entry is exported as code, text and an empty third column.
		assertTrue(lines.contains("S$DOMP01\tProfilo prova\t"), lines.toString());
		// Only that line gets a translation, appended after its trailing tab.
		Files.write(text, lines.stream().map(l -> l.startsWith("S$DOMP01\t") ? l + "Test profile" : l).collect(Collectors.toList()));
		edt(() -> { new ImportDescriptionsAction(f.app, "").actionPerformed(null); return null; });
		assertEquals("Test profile", a.translate("S$DOMP01"));
	}

	@Test
	void csvIsTransformedIntoAQueueThatFillsTheAccessoryEditor() throws Exception {
		Path csv = f.home.resolve("listino.csv"), queue = f.home.resolve("listino.pl");
		// Semicolon-separated with decimal commas: two colours of the same code A02.
		Files.write(csv, List.of("Cod;Col;Prezzo;Descrizione", "A02;GRZ;5,50;Maniglia", "A02;RAL9010;6,00;Maniglia bianca"));
		f.choose(csv.toFile());
		// The column-mapping dialog: its first four labels are set to the program's CSV column
		// names.
		f.answer(p -> {
			List<JLabel> columns = find((java.awt.Container) p.getMessage(), JLabel.class);
			for (int i = 0; i < 4; i++)
				columns.get(i).setText(TransformCsv.csvColumns[i]);
		});
		// The second file chosen is the one the transformed queue is written to.
		f.choose(queue.toFile());
		edt(() -> { new TransformCsvAction(f.app, "").actionPerformed(null); return null; });
		assertTrue(Files.exists(queue));
		// the queue beside the toolbar, as a licensed start shows it
		f.app.csvTransformField = new TransformCsvPlayList(f.app);
		f.choose(queue.toFile());
		edt(() -> { new ImportTransformedCsvAction(f.app, "").actionPerformed(null); return null; });
		ItemEditorPanel view = f.show(ArchiveIf.DocType.Accessori);
		edt(() -> { view.setKey(null); return null; });
		// play: the first row of the queue goes into a new accessory
		edt(() -> {
			find(f.app.csvTransformField, javax.swing.JButton.class).stream().filter(b -> "playButton".equals(b.getName()))
					.findFirst().get().doClick();
			return null;
		});
		// The row's code fills the main panel, and variant RAL9010 is stored as an AF entry.
		assertEquals("A02", edt(() -> ((JTextField) ((AccessoryPanel2) view.getCurrent().get()).findTypedComponent("m_code")).getText()));
		assertTrue(Utils.streamOf(a.entriesOf(CompsArchive.Idxs.AF)).anyMatch(k -> "RAL9010".equals(((KeyAF) k).suffix)));
	}

	@Test
	void finishesAreImportedFromText() throws Exception {
		Path text = f.home.resolve("finiture.txt");
		// A Code_exists message is expected, so one of the two lines repeats a finish already in
		// the seed archive while F02 is new.
		Files.write(text, List.of("F02;Bronzo;7", "F01;Doppione;1"));
		f.choose(text.toFile());
		edt(() -> { new ImportFinishesAction(f.app, "").actionPerformed(null); return null; });
		KeyF bronze = (KeyF) new KeyF("F02").findIdentical(a);
		assertEquals("Bronzo", bronze.displayName(a));
		// The third field is the price per kg, stored at index 0.
		assertEquals(7, ((RecordFinish) bronze.getRecord(a)).m_priceKg[0], 1e-9);
		assertTrue(f.messages.stream().anyMatch(m -> m.contains(Components_2.resources.getString("Code_exists"))));
	}

	@Test
	void codesChangeInTheArchiveAndTheSolutionFiles() throws Exception {
		// Saved accessory choices keyed by series and profile, so renaming must reach inside
		// stored files too.
		AccChoices choices = new AccChoices();
		AccSubChoices series = new AccSubChoices();
		HashMap<String, List<AccChoice>> bySection = new HashMap<>();
		AccChoice choice = new AccChoice();
		choice.m_id = CompsSeed.ACCESSORY;
		choice.m_size = new com.beldenex.mathEx.RealPoint();
		bySection.put(CompsSeed.PROFILE, new ArrayList<>(List.of(choice)));
		series.add(bySection);
		choices.put(CompsSeed.SERIES, series);
		StorageItem file = f.app.getStorage("SoluzioniA").resolve("scelte");
		f.app.getStorage("SoluzioniA").mkdir();
		file.writeObject(choices);
		// a profiles' solution that uses profile DOMP01
		CompsSolution solution = filled(new CompsSolution());
		SectionInp section = filled(new SectionInp());
		set(section, "m_id", CompsSeed.PROFILE);
		set(solution, "sections", new ArrayList<>(List.of(section)));
		StorageItem solutions = f.app.getStorage("SoluzioniP").resolve("soluzioni");
		f.app.getStorage("SoluzioniP").mkdir();
		solutions.writeObject(new CompsSolution[] { solution });
		Path text = f.home.resolve("codici.txt");
		// Each line is key type, old suffix, new suffix: P;P01;P09 turns DOMP01 into DOMP09.
		Files.write(text, List.of("P;P01;P09", "A;A01;A09"));
		f.choose(text.toFile());
		edt(() -> { new ChangeCodesAction(f.app, "").actionPerformed(null); return null; });
		assertTrue(new KeyP("DOMP09").isIn(a));
		assertFalse(new KeyP("DOMP01").isIn(a));
		assertTrue(new KeyA("DOMA09").isIn(a));
		AccChoices changed = file.read();
		// Both the profile key of the map and the accessory id inside it must be renamed.
		assertEquals("DOMA09", changed.get(CompsSeed.SERIES).map(0).get("DOMP09").get(0).m_id);
		CompsSolution[] read = solutions.read();
		assertEquals("[DOMP09]", field(read[0], "sections").get(read[0]).toString());
	}

	/** The object with its enum fields at their first value, as a stored solution has them */
	private static <T> T filled(T o) {
		// Only fields declared by the class itself are set; inherited and static ones are skipped.
		for (Field field : o.getClass().getDeclaredFields())
			if (field.getType().isEnum() && !java.lang.reflect.Modifier.isStatic(field.getModifiers()))
				set(o, field.getName(), field.getType().getEnumConstants()[0]);
		return o;
	}

	@Test
	void aProfileWithItsOptionalChoicesLeftEmptyIsSaved() throws Exception {
		f.unlock();
		CompsArchive open = f.archive();
		// a profile whose material was never set and whose orientation and composite setting the user cleared
		RecordSection rs = new RecordSection();
		rs.m_orientation = null;
		KeyP kp = new KeyP("DOMP02");
		kp.m_style = ArchiveIf.Style.normal;
		kp.m_sashOnFrame = ArchiveIf.Sof.antaSormonto;
		kp.m_shape = ArchiveIf.Shape.T;
		kp.m_tubol = ArchiveIf.Tubol.normale;
		kp.m_way = ArchiveIf.Way.anyWay;
		kp.set(open, rs, "Profilo due", true);
		new KeyPS("DOMP02", CompsSeed.SERIES).isRegistered(open);
		// its use couples profile DOMP01, the finish type cleared
		RecordUse use = new RecordUse();
		Coupled coupled = new Coupled();
		coupled.m_profilo = CompsSeed.PROFILE;
		coupled.m_tipoFinitura = null;
		use.m_composite.add(coupled);
		new KeyU("DOMP02", ArchiveIf.Use.Frame).set(open, use, null, true);
		// Closing must succeed despite the null choices; the restart then reads back what was
		// saved.
		assertTrue(edt(() -> f.app.closeDatabase()), f.messages.toString());
		f = f.restart();
		a = f.archive();
		KeyP saved = (KeyP) new KeyP("DOMP02").findIdentical(a);
		// A profile with no composite setting is saved as Composite.No.
		assertEquals(KeyP.Composite.No, saved.m_accoppiato);
		RecordSection record = (RecordSection) saved.getRecord(a);
		assertNull(record.m_mat);
		assertNull(record.m_orientation);
		RecordUse savedUse = new RecordUse();
		((KeyU) new KeyU("DOMP02", ArchiveIf.Use.Frame).findIdentical(a)).update(a, savedUse);
		assertNull(savedUse.m_composite.get(0).m_tipoFinitura);
	}

	@Test
	void aWorkWithoutMacroOrUseIsLoadedIntoTheAccessoryWorks() throws Exception {
		// a new work as the works view inserts it: no macro and no use chosen
		RecordWorks work = new RecordWorks();
		// -1 stands for no choice here, and loadRecord must still succeed.
		work.m_macro = -1;
		work.m_use = -1;
		new KeyW("DOMW01").set(a, work, null, true);
		PosDetails details = new PosDetails();
		details.m_work = "DOMW01";
		assertTrue(details.loadRecord(a));
	}

	@Test
	void theListOfTheViewIsPrintedThroughArrange() throws Exception {
		ItemEditorPanel view = f.app.getCurrent().get();
		f.choose(f.home.resolve("finiture").toFile());
		// the toolbar's print button
		edt(() -> { if (view.commit(true)) view.print(); return null; });
		Path printed = null;
		// Printing ends in a file that appears later: this polls up to 100 times every 100 ms,
		// about ten seconds, for a file named finiture.something.
		for (int i = 0; i < 100 && printed == null; i++) {
			Thread.sleep(100);
			try (java.util.stream.Stream<Path> files = Files.list(f.home)) {
				printed = files.filter(p -> p.getFileName().toString().startsWith("finiture.")).findFirst().orElse(null);
			}
		}
		// A further pause before reading, so the printed file is complete.
		Thread.sleep(500);
		String text = Files.readString(printed);
		assertTrue(text.contains("Finitura prova"), printed.toString());
		// the headings read as the tab's labels: each column title of the shipped layouts is a key of the program's bundle
		assertTrue(text.contains(Components_2.resources.getString("Prezzo_al_Kg")), text);
		// Every column title in the shipped layout must be a key of the program's bundle.
		Matcher titles = Pattern.compile("<Column title=\"([^\"]*)\"").matcher(Files.readString(Path.of("install", "Components-P.xml")));
		while (titles.find())
			assertTrue(Components_2.resources.containsKey(titles.group(1)), titles.group(1));
	}
}
