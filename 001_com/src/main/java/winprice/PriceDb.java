/*
 * Wraps the application's price database. It opens, creates or upgrades the schema, and answers
 * lookups for clients, colors, series, window types, optionals and discounts. It imports a price
 * list from a CSV or XML file. It exports chosen price lists into a separate database file and
 * merges such a file back in through process. It also reloads clients, transport costs, discounts
 * and color links from an external JDBC source. Every method works on the connection inherited
 * from DbConnection, so initDb must succeed before any other call. The multi-step writes run
 * inside beginTransaction/endTransaction and roll back with endTransaction(false) when they fail.
 */
package winprice;

import com.mirivia.dbLib.DbConnection;
import com.mirivia.dbLib.DbDescrIf;
import com.mirivia.storage.FileStorageFactory;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageItem;
import com.mirivia.storage.XmlParser;
import com.mirivia.swingEx.MergeIf;
import java.io.InputStream;
import com.mirivia.swingEx.MessageList;
import com.mirivia.swingEx.apps.Splash;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.SelectableItem;
import com.mirivia.swingEx.dialogs.Validatable;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Parameters;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import winprice.dao.Colors;
import winprice.dao.DiscountClass;
import winprice.dao.Discounts;
import winprice.dao.OpColors;
import winprice.dao.OpMeasures;
import winprice.dao.OpSeries;
import winprice.dao.PriceList;
import winprice.dao.Series;
import winprice.dao.TcClient;
import winprice.dao.TipoListino;
import winprice.dao.TlColors;

public final class PriceDb extends DbConnection implements MergeIf {
  /**
   * Marker character that writeLine puts in place of each newline, so every exported record stays
   * on a single text line.
   */
  private final static String newlineMark = new Character('\u00B6').toString();
  /**
   * Platform line separator written after each exported record.
   */
  private final static String lineSeparator = System.getProperty("line.separator");
  public final static List<String> languages = Arrays.asList("it", "fr", "en");

  /**
   * Returns whether the PriceList table already existed when the database was opened. A freshly
   * created database therefore returns false, and so does one that stays locked after all retries.
   * With null params, or no DbConn parameter, the URL is built as a SQLite URL from the storage
   * item's description and the SQLite driver is used.
   */
  public boolean initDb(StorageItem conn, Parameters params) {
    boolean exists = false;
    try {
      String dbConn = params == null ? null : params.getString("DbConn");
      String driver = params == null ? null : params.getString("Driver");
      if (dbConn == null) {
        dbConn = "jdbc:sqlite:" + conn.description();
        driver = DriverType.sqliteDriver.getName();
      }

      // The connection is opened read-only whenever the application runs in read-only mode.
      connect2(dbConn, driver, WinPrice.getInstance2().readOnly);
      // the database may be locked by another instance: retry a few times
      int i;
      // Up to 10 probes 500 ms apart, about five seconds in all; the first probe that doesn't
      // throw breaks out with i below 10.
      for (i = 0; i < 10; i++)
        try {
          exists = hasTable("PriceList");
          break;
        } catch (SQLException e) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException e1) {
          }
        }

      // i reaches 10 only when every probe threw, so the method gives up without creating or
      // upgrading anything.
      if (i == 10) return false;

      // Creating the schema needs write access, so a read-only instance tells the user and ends
      // the process instead.
      if (!exists) {
        if (WinPrice.getInstance2().readOnly) {
          JOptionPane.showMessageDialog(WinPrice.getInstance2(), "Entrare come amministratore per creare il db");
          System.exit(0);
        }
        // The whole creation script runs in one transaction, so a failure inside it leaves no
        // half-built schema.
        beginTransaction();
        executeScript("winprice/dao/tables");
        endTransaction(true);
      }
      // upgrade of an older schema without price list types
      if (!hasTable("TipoListino")) {
        // Each DDL step catches and drops its own SQLException, so one failing statement does not
        // stop the later steps of the upgrade.
        beginTransaction();
        try (PreparedStatement stmt = prepareStatement("CREATE TABLE TipoListino (idTL integer PRIMARY KEY AUTOINCREMENT, descr varchar(20))")) {
          stmt.execute();
        } catch (SQLException e) {
        }
        try (PreparedStatement stmt = prepareStatement("CREATE TABLE TlColors (" +
          "idTL integer, " +
          " color varchar(25), " +
          " type tinyint, " +
          "PRIMARY KEY (idTL, type, color), " +
          " FOREIGN KEY (idTL) REFERENCES TipoListino (idTL) ON DELETE CASCADE ON UPDATE NO ACTION, " +
          " FOREIGN KEY (type, color) REFERENCES Colors(type, color) ON DELETE CASCADE ON UPDATE NO ACTION)")) {
          stmt.execute();
        } catch (SQLException e) {
        }
        try (PreparedStatement stmt = prepareStatement("CREATE TABLE TcClient (" +
          "idTL integer, " +
          "client varchar(10), " +
          "perc tinyint, " +
          "transport double, " +
          "pay text, " +
          "PRIMARY KEY (idTL, client), " +
          "FOREIGN KEY (idTL) REFERENCES TipoListino (idTL) ON DELETE CASCADE ON UPDATE NO ACTION, " +
          "FOREIGN KEY (client) REFERENCES Client(code) ON DELETE CASCADE ON UPDATE NO ACTION)")) {
          stmt.execute();
        } catch (SQLException e) {
        }

        // Existing price lists get the new column and are all assigned type 1. That id belongs to
        // the first TipoListino inserted just below, because the AUTOINCREMENT table was empty.
        try (PreparedStatement stmt = prepareStatement("ALTER Table PriceList add column idTL integer")) {
          stmt.execute();
        } catch (SQLException e) {
        }
        try (PreparedStatement stmt = prepareStatement("UPDATE PriceList SET idTL = 1")) {
          stmt.execute();
        } catch (SQLException e) {
        }

        // Three default price list types are created; the loop bound 3 matches the array length.
        String[] pl = new String[]{"STW ALLLEGNO", "STW ALLUMINIO", "STW PVC"};
        for (int t = 0; t < 3; t++)
          insert(new TipoListino(pl[t]));

        // Every existing color is linked only to type 1, the type the old price lists were just
        // given.
        for (Colors color : findAll(Colors.class))
          insert(new TlColors(1, color.toString(), color.type));

        // Each client gets one transport-cost row for each of the type ids 1 to 3, copying its old
        // perc, transport and pay values.
        for (Client client : findAll(Client.class))
          for (int j = 1; j <= 3; j++)
            insert(new TcClient(j, client.code, client.perc, client.transport, client.pay));

        endTransaction(true);
      }
      // Adds the Client notes column when the table definition doesn't mention it; this step runs
      // outside any transaction.
      if (!tableSqlContains("Client", "notes")) {
        try (PreparedStatement stmt = prepareStatement("ALTER Table Client add column notes text")) {
          stmt.execute();
        } catch (SQLException e) {
        }
      }
    } catch (SQLException ex) {
      // An SQLException anywhere above is only logged, and the method still returns the exists
      // value reached so far.
      AppUtils.logError(ex);
    }
    return exists;
  }

  /** @return true if the database could not be opened */
  public boolean hasError() {
    return isClosed();
  }

  /**
   * Null maps are skipped. Class descriptions are upserted first. Then, for each series that
   * exists locally, every class entry in its discount set is upserted as a Discounts row keyed by
   * class id and series.
   */
  public void saveDiscounts(HashMap<Integer, String> descriptions,
                            HashMap<String, Discount> disPercent) {
    if (descriptions != null)
      descriptions.forEach((id, descr) -> upsert(new DiscountClass(id, descr)));

    if (disPercent != null)
      disPercent.forEach((series, discountSet) -> {
        // This return leaves only the lambda, so an unknown series is skipped and the remaining
        // ones are still saved.
        if (!exists(new Series(series)))
          return;

        if (discountSet != null)
          discountSet.sconti.forEach(((id, prices) ->
            upsert(new Discounts(id, series, prices))));
      });
  }

  /**
   * With null values the source series' discounts are loaded first, and an empty result writes
   * nothing. Otherwise exactly VALUE_COUNT rows are upserted for dst, and classes missing from the
   * map get a zero array of three. For example, a map holding only class 0 gives the other classes
   * {0, 0, 0}.
   */
  public void copyDiscounts(Series src, Series dst, Map<Integer, double[]> values) {
    if (values == null)
      values = discountsBySeries(src.toString());

    if (values.isEmpty())
      return;

    for (int c = 0; c < Discount.VALUE_COUNT; c++)
      upsert(new Discounts(c, dst.toString(), values.getOrDefault(c, new double[3])));
  }

  public Map<Integer, double[]> discountsBySeries(String series) {
    // Builds a map from class id to discount array; Collectors.toMap throws IllegalStateException
    // if two rows share a classId.
    return findWhere(Discounts.class, "series=?", series).stream().collect(Collectors.toMap(d -> d.classId, d -> d.discounts));
  }

  /**
   * Copies the stored values into the caller's array in place, so that array must be at least as
   * long as the stored one. When no row matches, or the array is null, the array is left
   * untouched.
   */
  public void loadDiscounts(String series, int discountClassId, double[] discounts) {
    if (discounts != null)
      findOne(Discounts.class,
        "series=? AND classId=?", series, discountClassId
      ).ifPresent(discount ->
        System.arraycopy(discount.discounts, 0, discounts, 0, discount.discounts.length));
  }

  public Stream<String> seriesChoices(boolean empty) {
    // The two fixed entries "()" and "---" always come first, followed by each series name.
    return Stream.concat(Stream.of("()", "---"), findAll(Series.class).stream().map(s -> s.toString()));
  }

  /**
   * Works only on the client's in-memory list and writes nothing to the database. For every price
   * list type without a matching idTL entry, it appends a blank cost row with empty client code
   * and zero cost.
   */
  public void ensureTransCosts(Client client) {
    findAll(TipoListino.class).forEach(pl -> {
      if (!client.transCost.stream().anyMatch(c -> {
        if (c.idTL == pl.idTL)
          return true;
        return false;
      }))
        client.transCost.add(new TcClient(pl.idTL, "", false, 0, ""));
    });

  }

  /**
   * Inserts a zero transport-cost row for every client and the given type. The inserts go through
   * the application's shared database object, not necessarily this one. Only rows that tryInsert
   * accepts are added to the client's in-memory list.
   */
  public void addClientTransCosts(int idTL) {
    for (Client client : findAll(Client.class)) {
      TcClient tc = new TcClient(idTL, client.code, false, 0, "");
      if (WinPrice.getInstance2().database.tryInsert(tc))
        client.transCost.add(tc);
    }
  }

  public Optional<Client> findClient(String code) {
    return findById(Client.class, code);
  }

  public ArrayList<Client> queryClients(String query, Object... params) {
    return findWhere(Client.class, query, params);
  }

  public boolean existsClient(String query, Object... params) {
    return hasMatching(Client.class, query, params);
  }

  public PriceList findPriceList(String name) {
    return findById(PriceList.class, name).orElse(null);
  }

  public String discountClassDescr(int id) {
    return findById(DiscountClass.class, id).map(dc -> dc.descr).orElse(null);
  }

  public Stream<Colors> colorsOf(Colors.Sets set) {
    // The color set is matched by its ordinal in the type column, and the result is sorted by the
    // natural order of Colors.
    return findWhere(Colors.class, "type=?", set.ordinal()).stream().sorted();
  }

  public Stream<SelectableItem<String>> colorChoices(Colors.Sets set, PriceList pl, boolean empty) {

    // An optional "---" entry comes first. After it come only the colors of the set that TlColors
    // links to the price list's type, labelled "description (name)". For example, name C1 with
    // description White gives "White (C1)".
    return Stream.concat(empty ? Stream.of(new SelectableItem<String>("---")) : Stream.empty(),
      findWhere(Colors.class,
        "type=? AND (EXISTS (SELECT * FROM TlColors WHERE TlColors.type=Colors.type and TlColors.color=Colors.color and idTL=?))",
        set.ordinal(), pl.getIdTL()).stream().sorted().map(color ->
        new SelectableItem<>(color.toString(),
          MessageFormat.format("{1} ({0})", color.toString(),
            color.getDescription()).intern())));
  }

  public String colorDescription(String name, Colors.Sets set) {
    // In finish-code mode, or for the "---" placeholder, the name is returned as it is; an unknown
    // color yields an empty string.
    if (WinPrice.getInstance2().m_bFinishCode || name.equals("---"))
      return name;
    return findById(Colors.class, set.ordinal(), name)
      .map(color -> color.getDescription())
      .orElse("");
  }

  public List<SelectableItem<Integer>> discountClassChoices() {
    List<SelectableItem<Integer>> list = findAll(DiscountClass.class).stream().map(dc ->
      new SelectableItem<>(dc.idD, dc.descr)).collect(Collectors.toList());
    // When no discount classes are stored, VALUE_COUNT default entries are made with 0-based ids
    // and 1-based labels, e.g. id 0 is labelled with the FASCIA text followed by 1.
    if (list.isEmpty())
      list = IntStream.range(0, Discount.VALUE_COUNT).mapToObj(i ->
        new SelectableItem<>(i, WinPrice.bundle.getString("FASCIA") + (i + 1))).collect(Collectors.toList());
    return list;
  }

  /**
   * The returned SQL expects its parameters in this order: the caller's own, then the interior
   * color, then the exterior color. After those comes the series when series is non-null, and then
   * the kind list when the last flag is set.
   */
  private static String optionalQuery(String query, String series, boolean and) {
    StringBuilder sb = new StringBuilder(query);

    // For each of color types 0 and 1, an optional passes if it lists the given color, or if it
    // lists no color of that type at all, which means it fits any color.
    sb.append(" AND ((EXISTS (SELECT * FROM OpColors WHERE OpColors.code=Optionals.code AND color=? and type=0)) OR (NOT EXISTS (SELECT code FROM OpColors where OpColors.code=Optionals.code and type=0))) " +
      "AND" +
      "((EXISTS (SELECT * FROM OpColors WHERE OpColors.code=Optionals.code AND color=? and type=1)) OR (NOT EXISTS (SELECT code FROM OpColors where OpColors.code=Optionals.code and type=1)))");

    if (series != null) {
      // The "()" series needs an explicit "()" row. Any other series also accepts the generic
      // "---" row.
      if (series.equals("()"))
        sb.append(" AND (EXISTS (SELECT * FROM OpSeries WHERE OpSeries.code=Optionals.code and series=?))");
      else
        sb.append(" AND (EXISTS (SELECT * FROM OpSeries WHERE OpSeries.code=Optionals.code and (series=? OR series='---')))");
    }

    // The single placeholder takes the whole value returned by Price.indicesFor.
    if (and)
      sb.append(" AND kind IN(?)");

    return sb.toString();
  }

  public boolean checkOptional(String code, String series, Colors.Labeler labeler) {
    // Binds code, interior color, exterior color and series in the order optionalQuery expects,
    // and reports whether any optional matches.
    return hasMatching(Optionals.class, optionalQuery("code=? ", series, false),
      code, labeler.describe(Colors.Sets.IntColor),
      labeler.describe(Colors.Sets.ExtColor), series);
  }

  public double optionalValue(Optionals optional, String series,
                              Colors.Labeler labeler) {
    // The color check runs with no series filter; a color mismatch logs a message and gives 0.0.
    if (!checkOptional(optional.getCode(), null, labeler)) {
      AppUtils.logInfo("Ritorno false da check in searchValue()");
      return 0.0;
    }
    // A null series looks for the exact "()" row. Any other series accepts its own row or the
    // generic "---" row. No match gives 0.0.
    return findOne(OpSeries.class, series == null ? "code=? and series=?" :
        "code=? and (series=? OR series='---')",
      optional.getCode(), series == null ? "()" : series).map(op -> op.value).orElse(0.0);
  }

  public ArrayList<Price> pricesOf(Type type) {
    return findWhere(Price.class, "idType=?", type.idType);
  }

  public double colorsValue(String code, Colors.Labeler labeler) {
    // Adds the values of the optional's color rows of types 0 and 1 whose color equals the
    // labeler's current color for that set. For example, matching interior 10 plus matching
    // exterior 5 gives 15; rows for other colors add nothing.
    return findWhere(OpColors.class, "code=? AND (type < 2)", code).stream().filter(
      cl -> cl.color.equals(labeler.describe(cl.type))).mapToDouble(cl -> cl.value).sum();

  }

  public Optionals copyOptional(Optionals optional, String description) throws SQLException {
    String code = optional.getCode();
    // Reloads the stored optional by its code, so unsaved changes to the passed object are not
    // copied. get() throws when no row has that code.
    optional = findById(Optionals.class, code).get();
    // The new code must be generated before insert so that the copy does not take the source row's
    // key.
    optional.generateCode();

    try {
      beginTransaction();
      optional.setDescription(description);
      insert(optional);
      // The color rows and series rows stored under the old code are attached again under the new
      // code, in the same transaction as the insert.
      attachWith(OpColors.class, WinPrice.getInstance2().database, "code", code, optional.getCode());
      attachWith(OpSeries.class, WinPrice.getInstance2().database, "code", code, optional.getCode());
      endTransaction(true);
      return optional;
    } catch (SQLException ex) {
      try {
        // A failing rollback is dropped so that the original exception is the one rethrown.
        endTransaction(false);
      } catch (SQLException e) {
      }
      throw ex;
    }
  }


  public ArrayList<Optionals> optionalsFor(PriceList pl, String series, Colors.Labeler labeler, boolean basic, ResourceHandler.String um) {
    // Returns the non-obsolete optionals of the price list whose bDefault equals basic and that
    // fit the labeler's colors and the series. The kind filter is added only when a unit is given.
    return findWhere(Optionals.class, optionalQuery(
        "pl=? AND bDefault=? AND bObsolete=0", series, um != null),
      pl.toString(), basic, labeler.describe(Colors.Sets.IntColor),
      labeler.describe(Colors.Sets.ExtColor), series, Price.indicesFor(um));
  }

  public Optional<Optionals> findOptional(PriceList pl, String descr) {
    // Null description means no lookup. Otherwise the pattern is "it", then the trimmed text, then
    // a zero character and a wildcard. So " Handle " matches only entries whose Italian text is
    // exactly "Handle".
    if (descr == null)
      return Optional.empty();
    // descriptions are stored with a language prefix, the Italian text comes first
    return findOne(Optionals.class, "pl=? and descr LIKE ?",
      pl.toString(), "it" + descr.trim() + '\0' + '%');
  }

  public ArrayList<Series> seriesOf(PriceList pl) {
    // Returns only the series that have at least one window type in this price list.
    return findWhere(Series.class, "series in (SELECT series FROM Type where pl=?)", pl.toString());
  }

  public Optional<Series> findSeries(String series) {
    return findById(Series.class, series);
  }

  public ArrayList<Type> typesOf(PriceList pl, String series) {
    // A null series lists all types of the price list.
    return findWhere(Type.class, series == null ? "pl=?" : "pl=? and series=?",
      pl.toString(), series);
  }

  public Optional<Type> findType(PriceList pl, String type, String series) {
    return findOne(Type.class, "pl=? and type=? AND series=?", pl.toString(), type, series);
  }

  public ArrayList<PriceList> priceLists(boolean active) {
    // With active false, no condition is passed, so every price list is returned.
    return findWhere(PriceList.class, active ? "active <> 0" : null);
  }

  private static void writeLine(FileWriter out, int i, Object id, DbDescrIf descrIf) throws IOException {
    // Writes four tab-separated fields: record kind, id, default description and description.
    // Newlines inside them become newlineMark.
    out.write(MessageFormat.format("{0}\t{1}\t{2}\t{3}",
      i, id, descrIf.getDefaultDescription(), descrIf.getDescription()).replace("\n", newlineMark)
      + lineSeparator);
  }

  public void exportDb() throws IOException {
    // Overwrites wp.txt in the backup folder. The record kind is the color set ordinal for colors,
    // then 4 for series, 5 for types and 6 for optionals.
    try (FileWriter out = new FileWriter(WinPrice.getInstance2().getBackupFile().resolve("wp.txt").description(), false)) {
      for (Colors color : findAll(Colors.class))
        writeLine(out, color.type.ordinal(), color.toString(), color);

      for (Series series : findAll(Series.class))
        writeLine(out, 4, series.toString(), series);

      for (Type type : findAll(Type.class))
        writeLine(out, 5, type.idType, type);

      for (Optionals op : findAll(Optionals.class))
        writeLine(out, 6, op.getCode(), op);
    }
  }

  /**
   * Reads from this database and writes into src, which is the destination despite its name. The
   * types of oldPl are copied under the new price list with their prices. Then the given local
   * optionals are attached, and then the optionals of oldPl are copied. Optional color rows that
   * the destination rejects are reported in errors under the price list name.
   */
  public void copyPriceList(PriceDb src, MessageList errors, PriceList pl, String oldPl,
                            HashMap<Optionals, List<ArrayList<?>>> oldOptionals) throws SQLException {

    ArrayList<Type> types = findWhere(Type.class, "pl=?", oldPl);
    // Copying into another database skips optionals flagged bNoExport; a copy inside the same
    // database takes them all.
    ArrayList<Optionals> optionals = findWhere(Optionals.class, src != this ? "pl=? and bNoExport=0" : "pl=?", oldPl);

    src.insert(pl);
    for (Type type : types) {
      // The old id is kept before the insert, because the price rows are found by the old id and
      // attached under the type's id after the insert.
      int idType = type.idType;
      type.pl = pl.toString();
      src.insert(type);
      attachWith(Price.class, src, "idType", idType, type.idType);
    }

    // locally added optionals: lists of series, colors and measures
    for (Optionals optional : oldOptionals.keySet()) {
      // Each value list holds three lists in a fixed order: OpSeries, then OpColors, then
      // OpMeasures, as process builds them. The unchecked casts below rely on that order.
      optional.setPriceList(pl.toString());
      src.insert(optional);
      for (OpSeries op : (ArrayList<OpSeries>) oldOptionals.get(optional).get(0)) {
        op.code = optional.getCode();
        src.insert(op);
      }

      for (OpColors op : (ArrayList<OpColors>) oldOptionals.get(optional).get(1)) {
        op.code = optional.getCode();
        src.insert(op);
      }

      for (OpMeasures op : (ArrayList<OpMeasures>) oldOptionals.get(optional).get(2)) {
        op.code = optional.getCode();
        src.insert(op);
      }

    }

    // The price list name is added to errors once, just before its first optional with a color
    // problem.
    boolean header = true;
    for (Optionals optional : optionals) {
      String oldCode = optional.getCode();
      // Inside one database the copy needs a fresh code to avoid the source optional's key; across
      // databases the code is kept.
      if (src == this)
        optional.generateCode();

      boolean colorIssue = false;

      optional.setPriceList(pl.toString());
      src.insert(optional);

      for (OpColors op : findWhere(OpColors.class, "code=?", oldCode)) {
        op.code = optional.getCode();
        // A rejected color row only sets the flag; the remaining color rows are still tried.
        if (!src.tryInsert(op))
          colorIssue = true;
      }

      if (colorIssue && errors != null) {
        if (header) {
          errors.add(pl.toString());
          header = false;
        }
        errors.add("   " + optional.toString());
      }
      // The series and measure rows are re-attached under the optional's current code, with no
      // error check.
      attachWith(OpSeries.class, src, "code", oldCode, optional.getCode());
      attachWith(OpMeasures.class, src, "code", oldCode, optional.getCode());

    }
  }

  /**
   * Each set bit is an index into findAll(PriceList) order. The export database is built as exp.db
   * in the backup folder, and it must not already exist. All price list types and series go in,
   * and only the colors linked to the chosen lists' types. Then each chosen list is copied, and
   * the result ends up in the describe(file) file of the same folder.
   */
  public void exportPriceLists(BitSet pls) {
    StorageItem tempDb = WinPrice.getInstance2().getBackupFile().resolve("exp.db");
    MessageList errors = new MessageList(
      WinPrice.bundle.getString("OptNotLinked"));

    try (PriceDb exp = new PriceDb()) {
      try (Splash splash = new Splash(
        WinPrice.iconRtb, WinPrice.bundle.getString("ExpPL"),
        WinPrice.getInstance2().getAppName(), Splash.Mode.left_center)) {
        if (tempDb.exists())
          throw new IOException(ResourceHandler.String.FILE_EXISTS.toString());
        splash.open();

        exp.initDb(tempDb, null);
        exp.beginTransaction();
        // All price list types are copied, chosen or not, so the type links of the copied colors
        // stay valid.
        findAll(TipoListino.class).forEach(pl -> exp.upsert(pl));

        attachTo(Series.class, exp);
        ArrayList<PriceList> all = findAll(PriceList.class);

        // Type ids of the chosen price lists, used to decide which colors go into the export.
        Set<Integer> idTLs = pls.stream().mapToObj(idx -> all.get(idx).getIdTL()).collect(Collectors.toSet());

        // export only the colors used by the selected price list types
        for (Colors color : findAll(Colors.class)) {
          ArrayList<TlColors> colors = findWhere(TlColors.class, "color=? AND type=?", color.toString(), color.type.ordinal());
          // Drops the links to types outside the selection; a color is exported only when at least
          // one link remains.
          colors.removeIf(c -> {
            if (!idTLs.contains(c.idTL))
              return true;
            return false;
          });
          if (!colors.isEmpty()) {
            exp.insert(color);
            colors.stream().forEach(c -> exp.tryInsert(c));
          }
        }

        for (int i = 0; i < all.size(); i++) {
          if (!pls.get(i))
            continue;
          PriceList pl = all.get(i);
          // Marked active for the copy, because process imports only active lists; the in-memory
          // flag is restored right after.
          boolean old = pl.isActive();
          pl.setActive(true);
          // Copied under the same name with no local optionals. Since exp is another database,
          // bNoExport optionals are left out.
          copyPriceList(exp, errors, pl, pl.toString(), new HashMap<>());
          pl.setActive(old);
        }

        exp.endTransaction(true);
        // The copyTo receiver is the target, so the finished exp.db is copied onto the
        // describe(file) item next to it.
        tempDb.getParent().resolve(describe(Strings.file)).copyTo(
          FileStorageFactory.getInstance().itemAt(tempDb.description()), false);
        tempDb.delete();
      }
    } catch (Throwable t) {
      // Any failure is shown and logged; the finally block then removes the temporary database if
      // it is still there.
      WinPrice.getInstance2().showException(t);
      AppUtils.logError(t);
    } finally {
      try {
        if (tempDb.exists())
          tempDb.delete();
      } catch (Exception ignored) {
      }
    }
    errors.show(WinPrice.getInstance2());
  }

  @Override
  public String describe(Strings s) {
    // Supplies the MergeIf texts: the exchange file name, the message shown when no database is
    // present, and the update title for any other key.
    switch (s) {
      case file:
        return "wp.db.gz";
      case nodb:
        return WinPrice.bundle.getString("NoDbUpdate");
      default:
        return WinPrice.bundle.getString("UpdatePL");
    }
  }

  /**
   * Merges an exported database read from input. It first upserts every price list type, color,
   * color link and series. An empty local database then takes all price data wholesale. Otherwise
   * the user picks which imported lists replace the local ones, and their locally added optionals
   * are kept. Color links of updated types that are missing from the import are removed. After the
   * commit, open windows are told to refresh.
   */
  @Override
  public void process(InputStream input) throws IOException {
    StorageItem dbExp = null;
    try {
      // The stream is saved to a temporary file, which is then copied to exp.db in the same folder
      // through the local file storage, because copyTo writes into its receiver.
      StorageItem dbInp = WinPrice.getInstance2().storageFactory.itemAt(null)
        .createTempFile("dbe", null);
      dbInp.write(input);
      dbExp = FileStorageFactory.getInstance().itemAt(dbInp.getParent().description()).resolve("exp.db");
      dbExp.copyTo(dbInp, false);
      dbInp.delete();
      input.close();
    } catch (StorageException ex) {
      WinPrice.getInstance2().showException(ex);
      return;
    }
    try (PriceDb inp = new PriceDb()) {
      // The transaction on this database starts before the imported one is opened, so the cancel
      // path below also undoes the upserts made before the prompt.
      beginTransaction();
      inp.initDb(dbExp, null);
      inp.findAll(TipoListino.class).stream().forEach(pl -> {
        // Each imported type also gets a zero transport-cost row for every client that accepts
        // one.
        upsert(pl);
        addClientTransCosts(pl.idTL);
      });

      inp.findAll(Colors.class).forEach(c -> upsert(c));
      ArrayList<TlColors> lc = inp.findAll(TlColors.class);
      lc.forEach(c -> upsert(c));

      inp.findAll(Series.class).forEach(s -> upsert(s));
      // With no local price lists, every price table is copied across unchanged and no question is
      // asked.
      if (!hasAny(PriceList.class)) {
        inp.attachTo(PriceList.class, this);
        inp.attachTo(Optionals.class, this);
        inp.attachTo(OpColors.class, this);
        inp.attachTo(OpSeries.class, this);
        inp.attachTo(OpMeasures.class, this);
        inp.attachTo(Type.class, this);
        inp.attachTo(Price.class, this);
      } else {
        ArrayList<PriceList> lpl = inp.findAll(PriceList.class);
        JCheckBox[] cbox = null;

        JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        // One checkbox per imported list, in the same order as lpl, so the index i ties a box to
        // its list.
        cbox = new JCheckBox[lpl.size()];
        int i = 0;
        for (PriceList pl : lpl) {
          cbox[i] = new JCheckBox(pl.toString());
          pane.add(cbox[i++]);
        }
        // Cancelling rolls back the whole merge, including the type, color and series upserts
        // already done.
        if (!WinPrice.getInstance2().askOkCancel(pane, WinPrice.bundle.getString("UpdatePL"))) {
          endTransaction(false);
          return;
        }
        Set<Integer> activePrice = new HashSet<>();
        // Walks backwards so remove(i) never shifts an entry not yet visited. A list is kept only
        // when it is active in the import and its box is checked, and its type id is recorded.
        for (i = lpl.size() - 1; i >= 0; i--)
          if (!lpl.get(i).isActive() || !cbox[i].isSelected())
            lpl.remove(i);
          else
            activePrice.add(lpl.get(i).getIdTL());

        for (PriceList lPl : lpl) {
          PriceList pl = findPriceList(lPl.toString());
          HashMap<Optionals, List<ArrayList<?>>> locals = new HashMap<>();
          // An existing local list with this name is removed, but first its locally added
          // optionals are saved with their series, color and measure rows in that order.
          if (pl != null) {
            // keep the optionals added locally before replacing the price list
            for (Optionals local : findWhere(Optionals.class, "pl=? and bLocal=?", lPl.toString(), true))
              locals.put(local, Arrays.asList(findWhere(OpSeries.class, "code=?", local.getCode()),
                findWhere(OpColors.class, "code=?", local.getCode()),
                findWhere(OpMeasures.class, "code=?", local.getCode())));
            remove(pl);
          }
          // The imported database copies the list into this one, with the saved local optionals
          // attached again under the same name.
          inp.copyPriceList(this, null, lPl, lPl.toString(), locals);
        }

        // colors of the updated price list types that are no longer in the imported db
        List<TlColors> stale =
          findAll(TlColors.class).stream().filter(c -> {
            // A link is stale when its type belongs to an updated list and no imported link has
            // the same color, type id and set.
            if (activePrice.contains(c.idTL) && !lc.stream().anyMatch(tlc -> {
              if (c.color.equals(tlc.color) && c.idTL == tlc.idTL && c.type == tlc.type)
                return true;
              return false;
            })) return true;
            return false;
          }).collect(Collectors.toList());
        stale.forEach(c -> {
          // Each stale link is printed before removal; a failed removal is logged and the others
          // still go.
          System.out.println(c.color + " " + c.idTL + " " + c.type);
          try {
            remove(c);
          } catch (SQLException ex) {
            AppUtils.logError(ex);
          }
        });
      }
      // Everything from the type upserts to the stale-link removal is committed together.
      endTransaction(true);

      try {
        // Touches update.log in the backup folder; a storage failure here is ignored.
        StorageItem dbUpdate = WinPrice.getInstance2().getBackupFile().resolve("update.log");
        dbUpdate.touch();
      } catch (StorageException ignored) {
      }
      // Estimation panels get a price-list-change broadcast, price estimation panels refresh, and
      // every other open window is committed with false.
      for (Validatable win : WinPrice.getInstance2().getList()) {
        if (win instanceof EstimationPanel)
          ((EstimationPanel) win).broadcastUpdate(Estimation.UpdateMsg.changePL);
        else if (win instanceof PriceEstimationPanel)
          ((PriceEstimationPanel) win).refreshContent();
        else
          win.commit(false);
      }

    } catch (SQLException ex) {
      // Only an SQLException rolls back here, and a failure of the rollback itself is dropped.
      try {
        endTransaction(false);
      } catch (SQLException e1) {
      }
      WinPrice.getInstance2().showException(ex);
      AppUtils.logError(ex);
    }
  }


  public ItemListModel<SelectableItem<Integer>> tipoListinoCombo() {
    // Builds a combo model whose items carry the type id and display the type name.
    return new ItemListModel<>(findAll(TipoListino.class).stream().map(
      pl -> new SelectableItem<>(pl.idTL, pl.toString())));

  }

  /**
   * When an older stored type exists, the new type inherits its description if it has none. Then
   * updateField is called for the Price idType column with the old id, and any SQLException there
   * is dropped.
   */
  private void copyTypeDescription(Optional<Type> oldType, Type type) {
    oldType.ifPresent(oType -> {
      try {
        if (type.getDescription() == null)
          type.setDescription(oType.getDescription());
        updateField(Price.class, "idType", oType.idType);
      } catch (SQLException ignored) {
      }
    });
  }

  /**
   * Reads the file as ISO-8859-1, one record per line, with fields separated by semicolons. The
   * field count picks the record: freeMlW.ordinal()+11 is a price row, 9 an optional, 4 a series
   * value, color surcharge or measure, and 3 a color link. Any other count aborts the import.
   * Every error is shown with its line and rethrown as IllegalArgumentException, so importFile
   * rolls back.
   */
  private void importCsv(Splash pBar, PriceList pl, File pathToPriceList) throws IllegalArgumentException {
    int lineNo = 1;
    String ln = "";
    MessageList errBox = new MessageList(WinPrice.bundle.getString("Import"));

    try (FileInputStream in = new FileInputStream(pathToPriceList);
         BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"))) {
      // The import stamps today's date on the price list.
      pl.setDate(LocalDate.now());
      update(pl);

      // The type fields are taken only from the first row of each type in this file, judged by
      // Type's own equality; later rows of that type only add prices.
      Set<Type> newTypes = new HashSet<>();
      while ((ln = br.readLine()) != null) {
        String[] articolo = ln.split(";");

        // the record kind is given by the number of fields
        if (articolo.length == Price.Type.freeMlW.ordinal() + 11) {
          // The series name is trimmed on both sides, and the series is created when missing.
          Series series = findSeries(Utils.trimLeading(Utils.trimTrailing(articolo[0]))
          ).orElseGet(() -> {
            Series s = new Series(Utils.trimLeading(Utils.trimTrailing(articolo[0])));
            tryInsert(s);
            return s;
          });

          Type type = new Type(series.toString(), Utils.trimTrailing(articolo[2]));

          // The stored type is looked up before any upsert. On later rows of a new type it is
          // already stored, so its id is found here.
          Optional<Type> oldType = findType(pl, type.type, type.series);
          if (!newTypes.contains(type)) {
            copyTypeDescription(oldType, type);
            newTypes.add(type);

            // The stored type object is reused so that upsert updates it. The fields after the
            // price columns sit at fixed offsets from freeMlW.ordinal(): +7 glass, +8 stretch flag
            // where "0" means false, +9 description and +10 group.
            type = oldType.isPresent() ? oldType.get() : type;
            type.pl = pl.toString();
            type.solution = Utils.trimTrailing(articolo[1]);
            type.glass = Utils.trimTrailing(articolo[Price.Type.freeMlW.ordinal() + 7]);
            type.bStretch = !articolo[Price.Type.freeMlW.ordinal() + 8].equals("0");
            type.setDescription(articolo[Price.Type.freeMlW.ordinal() + 9]);
            type.group = Utils.trimTrailing(articolo[Price.Type.freeMlW.ordinal() + 10]);
            upsert(type);
          }
          // The Price constructor parses the price columns. The row is attached to the stored
          // type's id, or to the new type's id when none was stored before.
          Price p = new Price(articolo);
          p.idType = oldType.orElse(type).idType;
          insert(p);
        } else if (articolo.length == 9) {
          // Field 0 is the description and field 1 the unit, matched case-insensitively to a
          // Price.Type name. Field 2 is the multiplier, used only for a new optional, and field 3
          // the Calculation ordinal. Field 4 is the quantity, read only for kinds from freeMlW on.
          // Fields 5 to 8 are flags where "0" means false.
          double mult = Utils.parseDouble(articolo[2]);
          String descr = Utils.trimTrailing(articolo[0]);
          Optional<Optionals> ok = findOptional(pl, descr);
          Optionals o = ok.orElse(new Optionals(false, pl.toString()));
          o.setDescription(descr);
          o.setItalianDescription(descr); // the entry findOptional looks for
          o.kind = Arrays.stream(Price.Type.values()).filter(t -> articolo[1].equalsIgnoreCase(t.name()))
            .findFirst().orElseThrow(() -> new IllegalArgumentException("Invalid um"));

          o.calculation = Optionals.Calculation.values()[Integer.parseInt(articolo[3])];
          if (o.kind.compareTo(Price.Type.freeMlW) >= 0)
            o.quantity = Integer.parseInt(articolo[4]);

          o.discount = !articolo[5].equals("0");
          o.bDefault = !articolo[6].equals("0");
          o.bHide = !articolo[7].equals("0");
          o.bNoExport = !articolo[8].equals("0");
          // A hidden optional is always marked discounted.
          if (o.bHide && !o.discount)
            o.discount = true;

          // An existing optional is updated. A new one is inserted with a generic "---" series row
          // carrying the multiplier.
          if (ok.isPresent()) update(o);
          else {
            insert(o);
            insert(new OpSeries(o.getCode(), "---", mult));
          }
        } else if (articolo.length == 4) {
          // Field 0 names the optional. An "S" in field 3 makes it a series value with the series
          // in field 1 and the value or "-" in field 2. Otherwise field 2 is either a color set
          // code, giving a surcharge for the color in field 1, or an integer that pairs with field
          // 1 as a measure. In both cases the value is field 3.
          Optional<Optionals> ok = findOptional(pl, Utils.trimTrailing(articolo[0]));
          if (!ok.isPresent()) {
            errBox.add(MessageFormat.format("Optional not found! {0}", Utils.trimTrailing(articolo[0])));
            continue;
          }
          if (articolo[3].equals("S")) {
            Optionals o = ok.get();

            Double value = articolo[2].equals("-") ? null : Utils.parseDouble(articolo[2]);
            String series = articolo[1].toUpperCase();
            // The series must exist unless it is the "()" marker; otherwise an error is collected
            // and the line is skipped.
            if (!series.equals("()") && !findSeries(series).isPresent())
              errBox.add(MessageFormat.format("Series not found! {0}", series));
            else {
              // get() assumes the optional has at least one series row, as every optional created
              // by this import does.
              OpSeries op = findOne(OpSeries.class, "code=?", o.getCode()).get();
              // For example, a generic row worth 2.0 and the line "X;S1;-;S" turn that row into an
              // S1 row still worth 2.0. A "-" keeps the old value.
              if (op.series.equals("---")) {
                // the generic series entry is replaced by the specific one
                remove(op);
                if (value != null)
                  op.value = value;
                op.series = series;
                insert(op);
              } else {
                // An existing row for the series gets the new value, and a "-" leaves it
                // unchanged. A missing row is inserted, and with "-" it takes the value of the
                // first row found above.
                Optional<OpSeries> opOp = findOne(OpSeries.class, "code=? and series=?", o.getCode(), series);
                if (opOp.isPresent()) {
                  if (value != null) {
                    op = opOp.get();
                    op.value = value;
                    update(op);
                  }
                } else
                  insert(new OpSeries(o.getCode(), series, value == null ? op.value : value));
              }
            }
          } else {
            Optionals o = ok.get();
            Colors.Sets set = Colors.Sets.fromCode(articolo[2]);
            if (set == null) {
              // A field that is not a color set code is read together with field 1 as the point of
              // a measure row.
              Point p = new Point(Integer.parseInt(articolo[1]),
                Integer.parseInt(articolo[2]));
              upsert(new OpMeasures(o.getCode(), p, Utils.parseDouble(articolo[3])));
            } else {
              Optional<Colors> colOp = findById(Colors.class, set.ordinal(), articolo[1]);
              // After an external reload has set this flag, unknown colors are reported instead of
              // being created.
              if (WinPrice.getInstance2().hasReloadAction && !colOp.isPresent()) {
                errBox.add(WinPrice.bundle.getString("ColorsNExists"));
              } else {
                // A missing color is created with its name as description, before the surcharge
                // row is upserted.
                Colors col = colOp.orElseGet(() -> {
                  Colors c = new Colors(articolo[1], set);
                  c.setDescription(articolo[1]);
                  tryInsert(c);
                  return c;
                });
                upsert(new OpColors(o.getCode(), col.toString(), set, Utils.parseDouble(articolo[3])));
              }
            }
          }
        } else if (articolo.length == 3) {
          // Field 0 is a color set code, field 1 the color and field 2 the price list type id.
          // Lines with an unknown set code are skipped with no message, and a duplicate link is
          // ignored by tryInsert.
          Colors.Sets set = Colors.Sets.fromCode(articolo[0]);
          if (set != null) {
            Colors col = findById(Colors.class, set.ordinal(), articolo[1]).orElseGet(() -> {
              Colors c = new Colors(articolo[1], set);
              c.setDescription(articolo[1]);
              tryInsert(c);
              return c;
            });
            tryInsert(new TlColors(Integer.parseInt(articolo[2]), col.toString(), col.type));
          }
        } else
          throw new IllegalArgumentException("Invalid line ");
        // Progress shows the read position of the input stream as a share of the file length, with
        // the line counter. A first-line failure reports lineNo 1, because the counter rises only
        // after a line is done.
        pBar.updateMessage(MessageFormat.format("{0} ({1})",
          Utils.formatPercent((double) in.getChannel().position() / (double) pathToPriceList.length()),
          ++lineNo));
      }
      errBox.show(WinPrice.getInstance2());
    } catch (Throwable e) {
      // The failing line number and its text go with the error, which is then rethrown for
      // importFile to roll back.
      WinPrice.getInstance2().showException(e, lineNo + " : " + ln);
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * The root date attribute becomes the price list date. Each "tipologie" child describes one
   * type. "Serie" must come before "Origine", which stores the type, and "prezzi" entries after
   * it, because they take the id set there. "intCol" and "extCol" children add colors.
   */
  private void importXml(PriceList pl, String pathToPriceList) throws StorageException, ParseException, SQLException {
    XmlParser dbFile = new XmlParser(true);
    Document xml = dbFile.parse(pathToPriceList);
    Element rootNode = xml.getDocumentElement();

    pl.setDate(Utils.parseDate(rootNode.getAttribute("date"), false));
    update(pl);

    NodeList children = rootNode.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Element node = (Element) children.item(i);
      switch (node.getNodeName()) {
        case "tipologie":
          Type t = new Type();
          t.pl = pl.toString();
          NodeList children1 = node.getChildNodes();
          for (int i1 = 0; i1 < children1.getLength(); i1++) {
            Element c = (Element) children1.item(i1);
            switch (c.getNodeName()) {
              case "Serie":
                t.series = c.getTextContent();
                break;
              case "Origine":
                t.type = c.getTextContent();
                // The series is created if needed; a duplicate is ignored by tryInsert.
                tryInsert(new Series(t.series));
                Optional<Type> oldType = findType(pl, t.type, t.series);
                copyTypeDescription(oldType, t);
                // The stored type's id is copied so that update hits that row; otherwise the type
                // is inserted as new.
                oldType.ifPresent(o -> t.idType = o.idType);
                if (oldType.isPresent()) update(t);
                else insert(t);
                break;
              case "Soluzione":
                t.solution = c.getTextContent();
                break;
              case "Vetro":
                t.glass = c.getTextContent();
                break;
              case "prezzi":
                Price p = new Price(c);
                p.idType = t.idType;
                insert(p);
                break;
            }
          }
          break;
        case "intCol":
          // Colors come from the Color attribute; colors already present are left alone by
          // tryInsert.
          tryInsert(new Colors(node.getAttribute("Color"), Colors.Sets.IntColor));
          break;
        case "extCol":
          tryInsert(new Colors(node.getAttribute("Color"), Colors.Sets.ExtColor));
          break;
      }
    }
  }

  /**
   * When the path ends with the extension, four characters are cut, so "list.csv" gives the title
   * "list". Images load from the folder named by the cut path plus "img". The title finds the
   * price list unless updPl is given, and a missing list is created.
   */
  public void importFile(File pathToPriceList, PriceList updPl, String extension) {
    try (Splash pBar = new Splash(
      WinPrice.iconRtb, WinPrice.bundle.getString("Import"),
      WinPrice.getInstance2().getAppName(), Splash.Mode.left_center)) {
      pBar.open();

      String title = pathToPriceList.getName();
      String pathToFile = pathToPriceList.getPath();
      if (pathToFile.endsWith(extension)) {
        pathToFile = pathToFile.substring(0, pathToFile.length() - 4);
        title = title.substring(0, title.length() - 4);
      }

      try {
        // Missing images are reported, but the import goes on.
        WinPrice.getInstance2().imgDir.loadImages(
          WinPrice.getInstance2().storageFactory.itemAt(pathToFile + "img"), null, null, false);
      } catch (StorageException ex) {
        WinPrice.getInstance2().showException(ex, WinPrice.bundle.getString("ImagesNotFound"));
      }

      PriceList pl = (updPl != null) ? updPl : findPriceList(title);
      boolean bRemove = false;
      if (pl == null) {
        // A new price list is created as active, and it is inserted inside the transaction below.
        pl = new PriceList(title, 1);
        bRemove = true;
      }

      try {
        // The price list row and all imported rows share one transaction, so a failure leaves the
        // database as it was.
        beginTransaction();

        if (bRemove)
          insert(pl);
        else
          update(pl);

        switch (extension) {
          case "xml":
            importXml(pl, pathToPriceList.getPath());
            break;
          case "csv":
            importCsv(pBar, pl, pathToPriceList);
            break;
          default:
            return;
        }
        endTransaction(true);
      } catch (Throwable ex) {
        try {
          endTransaction(false);
        } catch (SQLException e) {

        }
        // A CSV IllegalArgumentException was already shown by importCsv, so it is only logged, not
        // shown twice.
        if (!extension.equals("csv") || !(ex instanceof IllegalArgumentException))
          WinPrice.getInstance2().showException(ex);
        AppUtils.logError(ex);
        return;
      }

    }
  }

  /**
   * Reloads clients, transport costs, discount classes, discounts and, if a color query is
   * configured, color links from an external JDBC database. The queries come from params. Without
   * any required parameter the method returns silently. Everything is written in one transaction.
   */
  public void loadDb(Parameters params) {
    String dbConn = params.getString("DbArgs"), driver = params.getString("Driver");
    String allClients = params.getString("ClientQuery"), defaultClient = params.getString("LevelQuery");
    String discountPercs = params.getString("DiscountQuery2"),
      clientColors = params.getString("ColorQuery");
    String clientsTc = params.getString("ClientQueryIn");

    if (dbConn == null || driver == null || allClients == null || defaultClient == null ||
      discountPercs == null || clientsTc == null)
      return;

    try (Connection extConn = DbConnection.openConnection(dbConn, driver, new Properties())) {
      beginTransaction();
      WinPrice.getInstance2().getSplash().updateMessage(WinPrice.bundle.getString("Connected"));
      // All clients are deleted before the reload, inside the transaction, so a failure brings
      // them back.
      executeUpdate("DELETE FROM Client");
      try (PreparedStatement stmt = extConn.prepareStatement(allClients)) {
        try (ResultSet rs = stmt.executeQuery()) {
          while (rs.next()) {
            // Columns are read by position: 1 code, 2 name, 3 address, 4 city, 5 state, 7 discount
            // class, 8 agent (null becomes empty) and 11 notes. Rows with a null code are skipped.
            String code = rs.getString(1);
            if (code != null) {
              Client client = new Client();
              client.code = code;
              client.name = rs.getString(2);
              client.address = rs.getString(3);
              client.city = rs.getString(4);
              client.state = rs.getString(5);
              client.discountClass = rs.getInt(7);
              client.agent = Optional.ofNullable(rs.getString(8)).orElse("");
              client.notes = rs.getString(11);
              upsert(client);
            }
          }
        }
      }
      try (PreparedStatement stmt = extConn.prepareStatement(clientsTc)) {
        try (ResultSet rs = stmt.executeQuery()) {
          while (rs.next()) {
            // Columns: 1 price list type id, 2 client code, 3 flag, 4 transport cost, 5 payment
            // text. Rows without a client code are skipped.
            String code = rs.getString(2);
            if (code != null) {
              upsert(new TcClient(rs.getInt(1), code,
                rs.getBoolean(3), rs.getDouble(4), rs.getString(5)));
            }
          }
        }
      }

      // The loaded count is read back from the application's database object.
      WinPrice.getInstance2().getSplash().updateMessage(MessageFormat.format(
        WinPrice.bundle.getString("ClientLoaded"),
        WinPrice.getInstance2().database.findAll(Client.class).size()));

      HashMap<Integer, String> descriptions = new HashMap<>();
      try (PreparedStatement stmt = extConn.prepareStatement(defaultClient)) {
        try (ResultSet rs = stmt.executeQuery()) {
          // Column 2 is the discount class id and column 1 its description; a repeated id keeps
          // the last description.
          while (rs.next())
            descriptions.put(rs.getInt(2), rs.getString(1));
        }
      }

      HashMap<String, Discount> disPercs = new HashMap<>();
      try (PreparedStatement stmt = extConn.prepareStatement(discountPercs)) {
        try (ResultSet rs = stmt.executeQuery()) {
          while (rs.next()) {
            // Rows are grouped by trimmed series. For example, rows (S1, 0, 5, 2) and (S1, 1, 10,
            // 3) give S1 the map {0: [5, 2, 0], 1: [10, 3, 0]}.
            String series = Utils.trimTrailing(rs.getString(1));
            int i = rs.getInt(2);
            Discount discounts = disPercs.get(series);
            if (discounts == null) {
              discounts = new Discount();
              // A new Discount is emptied first, so only the classes read from the source remain.
              discounts.sconti.clear();
              disPercs.put(series, discounts);
            }
            discounts.sconti.put(i, new double[]{rs.getDouble(3), rs.getDouble(4), 0.0});
            disPercs.put(series, discounts);
          }
        }
      }
      // Saved through saveDiscounts, which skips discounts of series not known locally.
      saveDiscounts(descriptions, disPercs);
      WinPrice.getInstance2().getSplash().updateMessage(WinPrice.bundle.getString("DiscountLoaded"));

      if (clientColors != null) {
        // All color links are cleared and rebuilt. Column 1 is the color code, column 2 the set
        // ordinal and column 3 the type id, and colors missing locally are created.
        clearTable(TlColors.class);
        try (PreparedStatement stmt = extConn.prepareStatement(clientColors)) {
          try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
              String colorCode = rs.getString(1);
              Colors.Sets setOfColor = Colors.Sets.values()[rs.getInt(2)];
              Colors color = new Colors(colorCode, setOfColor);
              if (!exists(color))
                insert(color);
              upsert(new TlColors(rs.getInt(3), colorCode, setOfColor));
            }
          }
        }
      }
      // From now on a CSV import reports unknown colors instead of creating them.
      WinPrice.getInstance2().hasReloadAction = true;
      endTransaction(true);
    } catch (Throwable t) {
      try {
        // Any failure rolls back the whole reload, including the client deletion, and is then
        // shown to the user.
        endTransaction(false);
      } catch (SQLException e) {
      }
      WinPrice.getInstance2().showException(t);
    }
  }
}
