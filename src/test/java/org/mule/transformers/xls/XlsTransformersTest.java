/*
 * Exercises one writer and two readers against workbooks built in memory with POI, in both .xls
 * and .xlsx form. Every test goes through run, which binds a transformer to the single shared Mule
 * context, initialises it and unwraps the payload. Deploy mappings are plain ordered maps built by
 * map, so the expected results and the configs can be compared with equals. failure returns the
 * innermost cause message of the TransformerException for the error-message checks. Row and column
 * numbers in the mappings are 1-based, while POI's getRow and createCell are 0-based.
 */
package org.mule.transformers.xls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * Runs the three transformers through a real Mule context on workbooks made here with POI.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class XlsTransformersTest {

	// Created once in startMule and disposed in stopMule, so every test shares one context.
	private static MuleContext context;

	@BeforeClass
	public static void startMule() throws Exception {
		context = new DefaultMuleContextFactory().createMuleContext();
	}

	@AfterClass
	public static void stopMule() {
		context.dispose();
	}

	// Each call sets the context and initialises again, so a transformer reused across calls is
	// re-initialised each time. transform may return a MuleMessage or a bare payload, and both
	// come back as the payload.
	private static Object run(AbstractMessageTransformer transformer, Object payload) throws Exception {
		transformer.setMuleContext(context);
		transformer.initialise();
		Object result = transformer.transform(new DefaultMuleMessage(payload, context));
		return result instanceof MuleMessage ? ((MuleMessage) result).getPayload() : result;
	}

	/** The message of the innermost cause, which is what the readers report. */
	private static String failure(AbstractMessageTransformer transformer, Object payload) throws Exception {
		try {
			run(transformer, payload);
		} catch (TransformerException e) {
			// Walks getCause to the last link because the readers' own messages sit at the bottom
			// of the Mule wrapping.
			Throwable t = e;
			while (t.getCause() != null) {
				t = t.getCause();
			}
			return t.getMessage();
		}
		// Reached only when run returned normally. fail throws, so the return is never reached.
		fail("no exception");
		return null;
	}

	// Consecutive arguments pair up as key then value, in insertion order. An odd count throws
	// ArrayIndexOutOfBoundsException on the last key.
	private static Map map(Object... keysAndValues) {
		Map m = new LinkedHashMap();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	/** Fills the sheet with rows of strings, numbers, dates and nulls (blank cells). */
	private static Sheet sheet(Workbook wb, String name, Object[]... rows) {
		Sheet sheet = wb.createSheet(name);
		// One date-format style per call, shared by every Date cell. setCellValue(Date) stores
		// only a serial number, and this format marks it as a date.
		CellStyle dateStyle = wb.createCellStyle();
		dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				Object v = rows[r][c];
				Cell cell = row.createCell(c);
				// Integers such as 30 are stored as double cells. A null still creates the cell
				// but leaves it blank.
				if (v instanceof Number) {
					cell.setCellValue(((Number) v).doubleValue());
				} else if (v instanceof Date) {
					cell.setCellValue((Date) v);
					cell.setCellStyle(dateStyle);
				} else if (v != null) {
					cell.setCellValue(v.toString());
				}
			}
		}
		return sheet;
	}

	private static byte[] bytes(Workbook wb) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	/** How many of this process's open files (Linux's /proc/self/fd) are the given file. */
	private static int openHandles(File file) throws Exception {
		int count = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Each /proc/self/fd entry is a link to an open file's path. A descriptor closed
				// between listing and reading throws and is skipped.
				count += Files.readSymbolicLink(fd.toPath()).toString().equals(file.getAbsolutePath()) ? 1 : 0;
			} catch (IOException gone) {
			}
		}
		return count;
	}

	// Local midnight, which a date cell reads back unchanged.
	private static final Date JAN_1 = new GregorianCalendar(2020, Calendar.JANUARY, 1).getTime();

	/** Title row, two people, an END row, and a row after it that must not be read. */
	private static Workbook people(Workbook wb) {
		// Sheet rows 1 to 5: the title, Ann with a real date cell, Bob with the birth date as text
		// in the yyyy/MM/dd HH:mm:ss form, END in column A with B blank, and Eve.
		sheet(wb, "People",
				new Object[] { "Name", "Age", "Born" },
				new Object[] { "Ann", 30, JAN_1 },
				new Object[] { "Bob", 41, "2021/02/03 08:30:00" },
				new Object[] { "END" },
				new Object[] { "Eve", 50 });
		return wb;
	}

	// Data starts at sheet row 2, below title row 1. The headings are given as "name" and "AGE"
	// while the sheet says "Name" and "Age", so the tests expect heading lookup to ignore case.
	// endConditions is passed through, null included.
	private static Map peopleLoop(String endConditions) {
		return map("title", "1", "startLine", "2", "endConditions", endConditions, "list", Arrays.asList(
				map("col", "name", "mapping", "name", "type", "string"),
				map("col", "AGE", "mapping", "age", "type", "integer"),
				map("col", "Born", "mapping", "born", "type", "date")));
	}

	private static XlsToListOrMapSimpleTransformer reader(Map deployMapping) {
		XlsToListOrMapSimpleTransformer reader = new XlsToListOrMapSimpleTransformer();
		reader.setDeployMapping(deployMapping);
		return reader;
	}

	private static XlsToListOrMapMutilSimpleTransformer multiReader(Map deployMapping) {
		XlsToListOrMapMutilSimpleTransformer reader = new XlsToListOrMapMutilSimpleTransformer();
		reader.setDeployMapping(deployMapping);
		return reader;
	}

	// ListMapToXlsTransformer

	private static ListMapToXlsTransformer writer(String excelType) {
		// Title at sheet row 1 and data from row 3, so row 2 is never created. colNames maps each
		// row-map key to its heading.
		ListMapToXlsTransformer writer = new ListMapToXlsTransformer();
		writer.setExcelType(excelType);
		writer.setSheetName("out");
		writer.setSheetTitle(1);
		writer.setSheetStartLine(3);
		writer.setColNames(map("name", "Name", "age", "Age"));
		return writer;
	}

	@Test
	public void writesListOfMapsAsWorkbook() throws Exception {
		// Bob has no age, so his Age cell is expected to hold an empty string. Ann's 30 is
		// expected back as the text "30".
		List rows = Arrays.asList(map("name", "Ann", "age", 30), map("name", "Bob"));
		Workbook wb = WorkbookFactory.create((InputStream) run(writer("2007"), rows));
		assertTrue(wb instanceof XSSFWorkbook);
		Sheet sheet = wb.getSheet("out");
		assertEquals("Name", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Age", sheet.getRow(0).getCell(1).getStringCellValue());
		assertEquals(null, sheet.getRow(1));
		assertEquals("30", sheet.getRow(2).getCell(1).getStringCellValue());
		assertEquals("Bob", sheet.getRow(3).getCell(0).getStringCellValue());
		assertEquals("", sheet.getRow(3).getCell(1).getStringCellValue());
	}

	@Test
	public void excelTypeChoosesTheFormat() throws Exception {
		List rows = Arrays.asList(map("name", "Ann"));
		Workbook wb = WorkbookFactory.create((InputStream) run(writer("2003"), rows));
		assertTrue(wb instanceof HSSFWorkbook);
		assertEquals("Ann", wb.getSheet("out").getRow(2).getCell(0).getStringCellValue());
		// A type that is neither 2003 nor 2007, here 2010, is expected to give an empty stream.
		assertEquals(0, ((InputStream) run(writer("2010"), rows)).available());
	}

	// XlsToListOrMapSimpleTransformer

	@Test
	public void readsCellsAndLoopOfOneSheet() throws Exception {
		Workbook wb = people(new HSSFWorkbook());
		sheet(wb, "Other", new Object[] { "x" });
		// index 1 is used although name is also set. Cell row 3, column "a" is Bob's name, and row
		// 2, column B is Ann's age, read as a long 30L. The loop reads integer age as Integer 30
		// and tags each row with its 1-based sheet row number, 2 for Ann.
		Map result = (Map) run(reader(map("index", "1", "name", "", "loop", peopleLoop("A=END"), "cell",
				Arrays.asList(map("row", "3", "col", "a", "mapping", "second", "type", "string"),
						map("row", "2", "col", "B", "mapping", "age", "type", "long")))), bytes(wb));
		assertEquals(map("second", "Bob", "age", 30L), new LinkedHashMap((Map) result.get("cell")));
		List<Map> loop = (List<Map>) result.get("loop");
		assertEquals(2, loop.size());
		assertEquals(map("name", "Ann", "age", 30, "born", JAN_1, "bokedee_parsed_excel_line_no", 2),
				new LinkedHashMap(loop.get(0)));
		// Bob's text date is parsed with its time of day, in local time.
		assertEquals(new GregorianCalendar(2021, Calendar.FEBRUARY, 3, 8, 30).getTime(), loop.get(1).get("born"));
	}

	@Test
	public void loopEndsAtEndConditionOrMissingRow() throws Exception {
		byte[] xls = bytes(people(new XSSFWorkbook()));
		// B=null stops at the END row, whose column B is blank, leaving Ann and Bob.
		assertEquals(2, ((List) run(reader(map("name", "people", "loop", peopleLoop("B=null"))), xls)).size());
		// Without an end condition the END and Eve rows are read too, up to the first missing row.
		assertEquals(4, ((List) run(reader(map("name", "people", "loop", peopleLoop(null))), xls)).size());
	}

	@Test
	public void letterColumnsAreHeadingsWithTitleRowAndIndexesWithout() throws Exception {
		// The headings are reversed against the letters: column A is headed "B" and column B is
		// headed "A".
		Workbook wb = new XSSFWorkbook();
		sheet(wb, "s", new Object[] { "B", "A" }, new Object[] { "b1", "a1" });
		byte[] xlsx = bytes(wb);
		List columns = Arrays.asList(map("col", "a", "mapping", "v", "type", "string"));
		Map withTitle = map("title", "1", "startLine", "2", "list", columns);
		// With a title row, "a" matches heading "A", which is column B, giving a1. Without one,
		// "a" is column A, giving b1.
		assertEquals("a1", ((Map) ((List) run(reader(map("index", 1, "loop", withTitle)), xlsx)).get(0)).get("v"));
		Map withoutTitle = map("startLine", "2", "list", columns);
		assertEquals("b1", ((Map) ((List) run(reader(map("index", 1, "loop", withoutTitle)), xlsx)).get(0)).get("v"));
		// Messages share the configured mapping, so reading leaves it as it was.
		assertEquals(Arrays.asList(map("col", "a", "mapping", "v", "type", "string")), columns);
		Map unknownHeading = map("title", "1", "startLine", "2", "list",
				Arrays.asList(map("col", "C", "mapping", "v", "type", "string")));
		// A heading missing from the title row fails with this message.
		assertEquals("在EXCEL解析标题行中不存在列名[C]", failure(reader(map("index", 1, "loop", unknownHeading)), xlsx));
		Map headingWithoutTitle = map("startLine", "2", "list",
				Arrays.asList(map("col", "A 1", "mapping", "v", "type", "string")));
		// "A 1" is not a plain column letter, so it is taken as a heading, which cannot work
		// without a title row.
		assertEquals("EXCEL解析标题行不能为空", failure(reader(map("index", 1, "loop", headingWithoutTitle)), xlsx));
	}

	@Test
	public void sheetIsChosenByIndexFirstThenByName() throws Exception {
		Workbook wb = new HSSFWorkbook();
		sheet(wb, "First", new Object[] { "one" });
		sheet(wb, "Second", new Object[] { "two" });
		byte[] xls = bytes(wb);
		List cell = Arrays.asList(map("row", 1, "col", "A", "mapping", "v", "type", "string"));
		// The name "SECOND" finds the sheet "Second" despite the case. When index 1 is given it
		// wins and picks the first sheet. Giving neither fails.
		assertEquals(map("v", "two"), run(reader(map("name", "SECOND", "cell", cell)), xls));
		assertEquals(map("v", "one"), run(reader(map("index", "1", "name", "Second", "cell", cell)), xls));
		assertTrue(failure(reader(map("cell", cell)), xls).endsWith("]未设置需要解析的sheet的名称或者Index"));
	}

	@Test
	public void reportsBlankRequiredCellsAndUnsupportedPayloads() throws Exception {
		Workbook wb = new XSSFWorkbook();
		sheet(wb, "s", new Object[] { "x", null });
		// isnull "false" makes B1 required, and B1 was left blank, so the read fails with the
		// sheet row and column letter.
		Map cell = map("index", "1", "cell", Arrays.asList(map("row", 1, "col", "B", "mapping", "v", "isnull", "false")));
		assertEquals("EXCEL文件中第[1]行，第[B]列不能为空", failure(reader(cell), bytes(wb)));
		Map loop = map("index", "1", "loop", map("startLine", "1", "list",
				Arrays.asList(map("col", "B", "mapping", "v", "type", "string", "isnull", "false"))));
		assertEquals("EXCEL文件中第[1]行，第[B]列不能为空", failure(reader(loop), bytes(wb)));
		// A String payload is rejected, since the reader handles the byte array and File payloads
		// used here.
		assertTrue(failure(reader(cell), "text").contains("不支持消息类型为[class java.lang.String]"));
	}

	// XlsToListOrMapMutilSimpleTransformer

	@Test
	public void readsSeveralSheetsIntoOneMap() throws Exception {
		Workbook wb = people(new XSSFWorkbook());
		// Only indexes 2 and 26 are filled, which are columns C and AA, so the read checks
		// two-letter columns and a lowercase "c". The rest are left blank.
		Object[] wide = new Object[28];
		wide[2] = "C";
		wide[26] = "AA";
		sheet(wb, "Summary", wide);
		Map deployMapping = new HashMap();
		deployMapping.put("people", map("index", "1", "loop", peopleLoop("A=END")));
		deployMapping.put("summary", map("name", "summary", "cell", Arrays.asList(
				map("row", "1", "col", "c", "mapping", "c", "type", "string"),
				map("row", "1", "col", "AA", "mapping", "aa", "type", "string"))));
		// Each deployMapping key becomes a result key holding that sheet's map or list. The sheet
		// "Summary" is found by the lowercase name "summary".
		Map result = (Map) run(multiReader(deployMapping), bytes(wb));
		assertEquals(map("c", "C", "aa", "AA"), result.get("summary"));
		List<Map> people = (List<Map>) result.get("people");
		assertEquals(Arrays.asList("Ann", "Bob"), Arrays.asList(people.get(0).get("name"), people.get(1).get("name")));
		assertEquals(41, people.get(1).get("age"));
		// The per-sheet configuration must survive reading unchanged.
		assertEquals(map("index", "1", "loop", peopleLoop("A=END")), deployMapping.get("people"));
	}

	// Both readers

	@Test
	public void bothReadersCloseTheFileTheyRead() throws Exception {
		File file = File.createTempFile("people", ".xlsx");
		file.deleteOnExit();
		// The workbook is read from a File payload by both readers, then overwritten with bytes
		// that are not a workbook so both fail. The handle count covers both the success path and
		// the failure path, and it relies on Linux's /proc.
		Files.write(file.toPath(), bytes(people(new XSSFWorkbook())));
		Map deployMapping = map("index", "1", "loop", peopleLoop("A=END"));
		assertEquals(2, ((List) run(reader(deployMapping), file)).size());
		XlsToListOrMapMutilSimpleTransformer multi = multiReader(map("people", deployMapping));
		assertEquals(2, ((List) ((Map) run(multi, file)).get("people")).size());
		Files.write(file.toPath(), "not a workbook".getBytes());
		failure(reader(deployMapping), file);
		failure(multi, file);
		assertEquals(0, openHandles(file));
	}

	@Test
	public void bothReadersReadFormulasByTheirResult() throws Exception {
		Workbook wb = new XSSFWorkbook();
		Row row = sheet(wb, "s", new Object[] { 2 }).getRow(0);
		row.createCell(1).setCellFormula("A1*3");
		// With A1 = 2, the three formulas give 6, "x2" and true.
		row.createCell(2).setCellFormula("\"x\"&A1");
		row.createCell(3).setCellFormula("A1>1");
		// Evaluating stores each formula's result in the workbook before it is written, and the
		// readers are expected to return those stored results.
		wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
		Map cell = map("index", "1", "cell", Arrays.asList(map("row", 1, "col", "B", "mapping", "n", "type", "integer"),
				map("row", 1, "col", "C", "mapping", "s", "type", "string"),
				map("row", 1, "col", "D", "mapping", "b", "type", "boolean")));
		Map expected = map("n", 6, "s", "x2", "b", true);
		assertEquals(expected, run(reader(cell), bytes(wb)));
		// The multi reader takes the same cell mapping under key "s" and must yield the same map.
		assertEquals(expected, ((Map) run(multiReader(map("s", cell)), bytes(wb))).get("s"));
	}
}
