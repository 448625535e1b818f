/*
 * Turns a message payload that is a list of maps into a spreadsheet and returns its bytes as an
 * in-memory input stream. transformMessage picks the 2003 or 2007 workbook builder by excelType.
 * Both builders write each map as one row, with columns in the iteration order of the colNames
 * keys. Each also writes one header row of colNames values while handling the first map. Row
 * positions come from sheetStartLine and sheetTitle, which are read as one-based numbers.
 */
package org.mule.transformers.xls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

public class ListMapToXlsTransformer extends AbstractMessageTransformer {

	/**
	 * One-based sheet row of the first data row; map i lands on zero-based row i + sheetStartLine
	 * - 1.
	 */
	private int sheetStartLine;

	/**
	 * One-based sheet row that receives the column titles.
	 */
	private int sheetTitle;

	private String sheetName;

	private String excelType;

	/**
	 * Keys select which map entries become columns, values are the header texts, and the key
	 * iteration order fixes the column order.
	 */
	private Map<String, String> colNames;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream bis = null;

		List<Map> lm = null;
		
		try {
			lm = (List<Map>) message.getPayload();

			// Only "2003" and "2007" produce output; any other value writes nothing, so the
			// returned stream is empty.
			if (excelType.equals("2003")) {

				get2003Workbook(lm).write(out);

			} else if (excelType.equals("2007")) {

				get2007Workbook(lm).write(out);

			}

			
			bis = new ByteArrayInputStream(out.toByteArray());

		} catch (Exception e) {
			throw new TransformerException(this, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					throw new TransformerException(MessageFactory
							.createStaticMessage("ByteArrayOutputStream关闭异常"),
							e);
				}
			}

		}
		return bis;
	}

	private HSSFWorkbook get2003Workbook(List<Map> lm) throws IOException,
			SQLException {
		// excel2003（.xls）格式
		HSSFWorkbook wb = new HSSFWorkbook();

		HSSFSheet sheet = wb.createSheet();
		wb.setSheetName(0, sheetName);

		HSSFRow row = null;
		HSSFCell cell = null;
		String value = null;
		for (int i = 0; i < lm.size(); i++) {

			// Example: with sheetStartLine 2, the first map goes to zero-based row 1, the second
			// sheet row.
			row = sheet.createRow(i + sheetStartLine - 1);

			Map map = lm.get(i);
			int index = 0;

			// Missing or null entries become empty-string cells, and every other value is stored
			// as its toString text rather than as a number or date.
			for (String str : colNames.keySet()) {

				cell = row.createCell(index++);
				if (map.get(str) != null) {
					value = map.get(str).toString();
					cell.setCellValue(value);
				} else {
					cell.setCellValue("");
				}
			}

			// The title row is written only here, so an empty list yields a sheet with no header
			// at all.
			if (i == 0) {
				index = 0;
				row = sheet.createRow(sheetTitle - 1);

				for (String str : colNames.keySet()) {
					cell = row.createCell(index++);
					cell.setCellValue(colNames.get(str));
				}
			}
		}
		return wb;
	}

	/**
	 * Builds the same layout as get2003Workbook, but with the .xlsx classes.
	 */
	private XSSFWorkbook get2007Workbook(List<Map> lm) throws IOException,
			SQLException {
		// excel2007（.xlsx）格式
		XSSFWorkbook wb = new XSSFWorkbook();

		XSSFSheet sheet = wb.createSheet();

		wb.setSheetName(0, sheetName);

		XSSFRow row = null;
		XSSFCell cell = null;

		String value = null;
		for (int i = 0; i < lm.size(); i++) {

			row = sheet.createRow(i + sheetStartLine - 1);

			Map map = lm.get(i);
			int index = 0;

			for (String str : colNames.keySet()) {

				cell = row.createCell(index++);
				if (map.get(str) != null) {
					value = map.get(str).toString();
					cell.setCellValue(value);
				} else {
					cell.setCellValue("");
				}
			}

			if (i == 0) {
				index = 0;
				row = sheet.createRow(sheetTitle - 1);

				for (String str : colNames.keySet()) {
					cell = row.createCell(index++);
					cell.setCellValue(colNames.get(str));
				}
			}
		}
		return wb;
	}

	// 生getter和setter.
	public int getSheetStartLine() {
		return sheetStartLine;
	}

	public void setSheetStartLine(int sheetStartLine) {
		this.sheetStartLine = sheetStartLine;
	}

	public int getSheetTitle() {
		return sheetTitle;
	}

	public void setSheetTitle(int sheetTitle) {
		this.sheetTitle = sheetTitle;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getExcelType() {
		return excelType;
	}

	public void setExcelType(String excelType) {
		this.excelType = excelType;
	}

	public Map<String, String> getColNames() {
		return colNames;
	}

	public void setColNames(Map<String, String> colNames) {
		this.colNames = colNames;
	}

}
