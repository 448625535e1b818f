/*
 * Reads an Excel workbook from the message payload and replaces the payload with a map of
 * extracted values, driven by the deployMapping configuration. For each configured entry it picks
 * a sheet by 1-based index or by name, then reads fixed cells from the "cell" list and repeated
 * data rows from the "loop" block, converting each value through typeConvert. getCellString and
 * readNumericCell turn every cell into text first; generateCol and generateColBycellName turn
 * column letters or header captions into zero-based indexes. deployMapping must be set before
 * transformMessage runs.
 */
package org.mule.transformers.xls;

import com.bokesoft.dee.mule.util.CaseInsensitiveHashMap;
import com.bokesoft.dee.xls.utils.ExcelDate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.dom4j.Element;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

public class XlsToListOrMapMutilSimpleTransformer extends AbstractMessageTransformer{
	
	/**
	 * Keys a to z map to zero-based column numbers 0 to 25, so "c" gives 2.
	 */
	private Map lettersDigitalMapping=new  CaseInsensitiveHashMap(){
	    {
	        put("a",0);
	        put("b",1);
	        put("c",2);
	        put("d",3);
	        put("e",4);
	        put("f",5);
	        put("g",6);
	        put("h",7);
	        put("i",8);
	        put("j",9);
	        put("k",10);
	        put("l",11);
	        put("m",12);
	        put("n",13);
	        put("o",14);
	        put("p",15);
	        put("q",16);
	        put("r",17);
	        put("s",18);
	        put("t",19);
	        put("u",20);
	        put("v",21);
	        put("w",22);
	        put("x",23);
	        put("y",24);
	        put("z",25);
	    }
	};
	
	/**
	 * Each key becomes a key of the result map; its value is a map holding "name" or "index" for
	 * the sheet, an optional "cell" list of row/col/mapping/type/isnull maps, and an optional
	 * "loop" map with title, startLine, endConditions and list.
	 */
	private Map deployMapping;
	
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		Object payload = message.getPayload();
		if (payload == null) {
			throw new TransformerException(MessageFactory.createStaticMessage("当前消息Payload内容为空"));
		}
		// The finally block closes this stream only when it was opened here from a File; byte
		// arrays need no closing, and a caller's InputStream stays open.
		InputStream data = null;
		try {
			if (payload instanceof File) {
				data= new FileInputStream((File) payload);
			}else if (payload instanceof byte[]) {
				data = new ByteArrayInputStream((byte[])payload);
			}else if (payload instanceof InputStream) {
				data =(InputStream)payload;
			} else {
				throw new TransformerException(
						MessageFactory.createStaticMessage("当前Transformer[" + this.getName() + "]不支持消息类型为["
								+ payload.getClass() + "]Payload"));
			}
			// Every exception inside this try, including the specific TransformerExceptions thrown
			// below, is caught at the end and rethrown wrapped in one generic
			// TransformerException, with the original as its cause.
			Workbook workbook =  read(data); 
			Iterator it =deployMapping.entrySet().iterator();
			Map parseMap=new HashMap();
			while(it.hasNext()){
				Map.Entry entry=(Map.Entry) it.next();
				String key=(String)entry.getKey();
				Map deployMap=(Map)entry.getValue();
				Object cellMapping=deployMap.get("cell");
				Object lineMapping=deployMap.get("loop");
				
				Object sheetNameValue=deployMap.get("name");
				Object sheetIndexValue=deployMap.get("index");
				String sheetName=sheetNameValue==null?null:sheetNameValue.toString();
				String sheetIndex =sheetIndexValue==null?null:sheetIndexValue.toString();
				Sheet sheet=null;
				// Index wins over name when both are given; it is 1-based, so "1" selects
				// getSheetAt(0).
				if(sheetIndex!=null&&sheetIndex.trim().length()!=0){  //Index有效性验证@TODO
					sheet= workbook.getSheetAt(Integer.parseInt(sheetIndex)-1);
				}else if(sheetName!=null&&sheetName.trim().length()!=0){ 
					sheet=findSheet(workbook,sheetName);  
				}else{
					throw new TransformerException(MessageFactory.createStaticMessage("当前Transformer["+this.getName()+"]未设置需要解析的sheet的名称或者Index"));
				}
				Map parsedCellMappingMap=new HashMap();
				if(cellMapping!=null){
					List<Map> mappingList=(List)cellMapping;
					for(int i=0;i<mappingList.size();i++){
						// Rows in the configuration are 1-based, so row 3 is read as
						// sheet.getRow(2) below.
						Integer rowno=Integer.valueOf(String.valueOf(mappingList.get(i).get("row")));
						String colno=String.valueOf(mappingList.get(i).get("col"));
						String mappingName=String.valueOf(mappingList.get(i).get("mapping"));
						String mappingType=String.valueOf(mappingList.get(i).get("type"));
						// String.valueOf turns a missing key into "null", so only an explicit
						// "false" makes the cell mandatory.
						String allowNull=String.valueOf(mappingList.get(i).get("isnull"));
						
						Row row= sheet.getRow(rowno-1);//row和列的有效性验证@TODO
						Cell cell=row.getCell(Integer.valueOf(generateCol(colno)));
						String cellStringValue=getCellString(cell);
						// For fixed cells the emptiness check runs before conversion; the loop
						// section below converts first and checks afterwards.
						if("false".equalsIgnoreCase(allowNull)&&(cellStringValue==null||"".equals(cellStringValue))){//empty cell handler.
							throw new TransformerException(MessageFactory.createStaticMessage("EXCEL文件中第["+rowno+"]行，第["+colno+"]列不能为空"));
						}
						
						typeConvert(cellStringValue, parsedCellMappingMap, mappingName, mappingType);
					}
				}
				List parsedLineMappingList = new ArrayList();
				if(lineMapping!=null){
					Map lineMappingMap=(Map) lineMapping;
					Object title =lineMappingMap.get("title");
					Object startLine=lineMappingMap.get("startLine");
					Object endConditions =lineMappingMap.get("endConditions");
					Object list =lineMappingMap.get("list");
					if(list!=null){
						List lineMappingList=(List) list;
						if(!lineMappingList.isEmpty()){			 
							if(startLine==null){
								throw new TransformerException(MessageFactory.createStaticMessage("EXCEL解析起始行不能为空"));
							}
							List colIndexes=new ArrayList();
							for(int j=0;j<lineMappingList.size();j++){
								Map lineMap=(Map)lineMappingList.get(j);
								String col=(String) lineMap.get("col");
								// Only an all-letter name such as "B" or "AA" can be a column
								// letter; anything else must be a header caption.
								Pattern p=Pattern.compile("^[A-Za-z]+$");
								Matcher m=p.matcher(col);
								Integer colIndex=null;
								if(!m.find()){
									// Here the name is not a column letter, so a title row is
									// required to look it up.
									if(title==null||title.toString().trim().length()==0) {
						                throw new TransformerException(MessageFactory.createStaticMessage("EXCEL解析标题行不能为空"));
						            }
					                // The title is 1-based, so title "2" and col "Amount" give
					                // "1:Amount", searched in sheet row index 1.
					                String f=generateColBycellName((Integer.parseInt(title.toString())-1)+":"+col, sheet); 
					                if(f==null){ 
					                    throw new TransformerException(
					                                    MessageFactory.createStaticMessage("在EXCEL解析标题行中不存在列名["+col+"]"));
					                }
					                colIndex=Integer.valueOf(f);
								}else if(title!=null&&title.toString().trim().length()!=0){
					                String f=generateColBycellName((Integer.parseInt(title.toString())-1)+":"+col, sheet); 
					                if(f==null){ 
					                    throw new TransformerException(
					                                    MessageFactory.createStaticMessage("在EXCEL解析标题行中不存在列名["+col+"]"));
					                }
					                colIndex=Integer.valueOf(f);
								}else{
									// No title row: the letters are used directly, "C" giving
									// index 2.
									colIndex=Integer.valueOf(generateCol(col));
								}
							    // The resolved index is kept for this message only, in list order,
							    // before any data row is read.
							    colIndexes.add(colIndex);
							}
							
							// Rows are read from startLine onward until checkEndCondition stops
							// the loop; 65535 caps the zero-based index.
							for(int k=Integer.parseInt((String)startLine)-1;k<= 65535;k++){
								Map lineParsedMap=new HashMap();
								Row row= sheet.getRow(k);
								boolean end =checkEndCondition((String)endConditions,row);
								if(end){
									break;
								}
								
								for(int l=0;l<lineMappingList.size();l++){
									Map lineMap=(Map)lineMappingList.get(l);
									String mapping=(String) lineMap.get("mapping");
									String type=(String) lineMap.get("type");
									String isnull=(String) lineMap.get("isnull");
									Integer colIndex=(Integer) colIndexes.get(l);
									// colIndexes was filled in the same order as lineMappingList,
									// so position l holds this mapping's column.
									String cellStringValue=getCellString(row.getCell(colIndex));
									typeConvert(cellStringValue, lineParsedMap, mapping, type);
									if("false".equalsIgnoreCase(isnull)&&(cellStringValue==null||"".equals(cellStringValue))){//empty cell handler.
										throw new TransformerException(MessageFactory.createStaticMessage("EXCEL文件中第["+(k+1)+"]行，第["+lineMap.get("col")+"]列不能为空"));
									}
								} 
								// A row whose every value was blank or of an unknown type yields
								// an empty map and is left out of the result.
								if(!lineParsedMap.isEmpty()){
									// The stored number is 1-based, matching the row numbers shown
									// in Excel.
									lineParsedMap.put("bokedee_parsed_excel_line_no", row.getRowNum()+1);
									parsedLineMappingList.add(lineParsedMap);
								}
							}
						}
					}
					
				}	
				// A lone result is stored unwrapped: only loop rows give a List, only cells give a
				// Map; if both or neither produced data, a map with "cell" and "loop" is stored.
				if(parsedCellMappingMap.size()==0&&parsedLineMappingList.size()!=0){
					parseMap.put(key, parsedLineMappingList);
				}else if(parsedCellMappingMap.size()!=0&&parsedLineMappingList.size()==0){
					parseMap.put(key, parsedCellMappingMap);
				}else{
					Map map =new HashMap();
					map.put("cell", parsedCellMappingMap);
					map.put("loop", parsedLineMappingList);
					parseMap.put(key, map);
				}
			}
			// The original message is returned with its payload replaced by the map of all
			// configured keys.
			message.setPayload(parseMap);
			return message;
		}catch (Exception e) {
			e.printStackTrace();
			throw new TransformerException(MessageFactory.createStaticMessage("EXCEL解析出现异常"), e);
		}finally{
			if(payload instanceof File){
				IOUtils.closeQuietly(data);
			}
		}
	}
	
	/**
	 * Returns true to stop the row loop when the row does not exist or any "col=value" pair in the
	 * comma-separated condition matches; for example "A=END,B=null" stops on a row whose column A
	 * reads END or whose column B has no value.
	 */
	private boolean checkEndCondition(String endCondition, Row row) {
		if(row==null){
			return true;
		}
		// Without conditions, the loop ends only at the first missing row.
		if(endCondition==null||endCondition.trim().length()==0){
			if(row==null){
				return true;
			}else{
				return false;
			}
		}
		String[] endConditions= endCondition.split(",");
		for(int i=0;i<endConditions.length;i++){
			String[] conditionEquals=endConditions[i].split("=");
			String colIndex=generateCol(conditionEquals[0]);
			Cell cell =row.getCell(Integer.parseInt(colIndex));
			String cellValue=getCellString(cell);
			// The literal "null" matches a cell for which getCellString returns null, that is a
			// blank, missing or unhandled cell.
			if(conditionEquals[1].equals(cellValue)||(conditionEquals[1].equalsIgnoreCase("null")&&cellValue==null)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the converted value under mappingName only when the text is non-blank and the type is
	 * one of the six handled names, compared ignoring case; otherwise the key is left absent.
	 * Parse failures propagate as runtime exceptions.
	 */
	private void typeConvert(String cellStringValue, Map parsedCellMappingMap, String mappingName, String mappingType) {
		if(cellStringValue!=null&&!"".equals(cellStringValue.trim())){
			if("date".equalsIgnoreCase(mappingType)){
				parsedCellMappingMap.put(mappingName, ExcelDate.parseDate(cellStringValue));
			}else if("double".equalsIgnoreCase(mappingType)) {
				parsedCellMappingMap.put(mappingName, Double.parseDouble(cellStringValue));
			}else if("integer".equalsIgnoreCase(mappingType)){
				parsedCellMappingMap.put(mappingName, Integer.parseInt(cellStringValue));
			}else if("string".equalsIgnoreCase(mappingType)){
				parsedCellMappingMap.put(mappingName, cellStringValue);
			}else if("long".equalsIgnoreCase(mappingType)){
				parsedCellMappingMap.put(mappingName, Long.parseLong(cellStringValue));
			}else if("Boolean".equalsIgnoreCase(mappingType)){
				parsedCellMappingMap.put(mappingName, Boolean.parseBoolean(cellStringValue));
			}
		}	
	}

	private String findParentSheet(Element ele) { 
		if("worksheet".equalsIgnoreCase(ele.getParent().getName())){
			return ele.getParent().attributeValue("name");
		}
		return findParentSheet(ele.getParent());
	}

	private String generateCol(String colName) {
		if (colName != null && colName.length() > 0) {
			// CellReference converts letters to a zero-based index, so "A" gives 0 and "AA" gives
			// 26; the result is returned as text.
			Integer colIndex = CellReference.convertColStringToIndex(colName);
			return String.valueOf(colIndex);
		} else {
			throw new RuntimeException("The colName[" + colName + "] is invalid.");
		}
	}
	
	/**
	 * cellName has the form "zeroBasedRow:caption"; the row's cells are scanned left to right and
	 * the index of the first whose trimmed text equals the caption, ignoring case, is returned as
	 * a string, or null if none does.
	 */
	private String generateColBycellName(String cellName,Sheet sheet) {
		String [] splitCel=cellName.split(":");
		Row row= sheet.getRow(Integer.valueOf(splitCel[0]));
		for(int i=0;i<row.getLastCellNum();i++){
			Cell cell=row.getCell(i);
			String value=getCellString(cell);
			if(value!=null){ 
				if(splitCel[1].equalsIgnoreCase(value.trim())){
					return String.valueOf(i);
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a blank or missing cell and for unhandled types. Formula cells are read by
	 * their cached result: text, boolean, or else a number.
	 */
	private String getCellString(Cell cell) {
		String dataString = null;
		if (cell != null) {
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC:
				dataString = readNumericCell(cell);
				break;
			case Cell.CELL_TYPE_STRING:
				dataString = cell.getRichStringCellValue().getString();
				break;
			case Cell.CELL_TYPE_FORMULA:
				if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
					dataString = cell.getRichStringCellValue().getString();
				} else if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_BOOLEAN) {
					dataString = Boolean.toString(cell.getBooleanCellValue());
				} else {
					dataString = readNumericCell(cell);
				}
				break;
			case Cell.CELL_TYPE_BOOLEAN:
				dataString = Boolean.toString(cell.getBooleanCellValue());
				break;
			case Cell.CELL_TYPE_BLANK:
				break;
			default:
				break;
			}
		}
		return dataString;
	}
	
	private String readNumericCell(Cell cell) {
		double value = cell.getNumericCellValue();
		String dataString;
		// Whole values print without a fraction, 5.0 becoming "5"; a value beyond int range fails
		// this test because the cast clamps it.
		if ((int) value == value) {
			dataString = Integer.toString((int) value);
		} else {
			dataString = Double.toString(cell.getNumericCellValue());
		}
		// Scientific notation is rewritten in plain digits: 1.0E10 formats as "10,000,000,000" and
		// loses its commas to give "10000000000", and 1.0E-5 gives "0.00001".
		if (dataString.contains("E")) {
			NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
			formatter.setMaximumFractionDigits(30);
			String str = formatter.format(cell.getNumericCellValue());
			str = str.replaceAll(",", "");
			return str;
		} else {
			return dataString;
		}
	}

	private Workbook read(InputStream inputXLS) throws IOException, InvalidFormatException {		
		// WorkbookFactory detects from the stream content whether it is an .xls or .xlsx workbook.
		Workbook workbook = WorkbookFactory.create(inputXLS);
		int numSheets =workbook.getNumberOfSheets();
		for (int sheetNo = 0; sheetNo < numSheets; sheetNo++) {  
			readSheet(workbook, sheetNo);
		}
		return workbook;
	}
	
	/**
	 * Matches sheet names ignoring case and returns the first match, or null when no sheet has
	 * that name.
	 */
	private Sheet findSheet(Workbook workbook,String sheetName){
		int numSheets = workbook.getNumberOfSheets();
		for (int sheetNo = 0; sheetNo < numSheets; sheetNo++) {  
			Sheet sheet = workbook.getSheetAt(sheetNo);
			String sheetN=workbook.getSheetName(sheetNo);
			if (!sheetN.equalsIgnoreCase(sheetName)){
				continue;
			}
			
			return sheet;
		}
		return null;
	}

	private String readSheet(Workbook workbook, int sheetNo) {  //TODO sheet的有效性验证不存在
		return workbook.getSheetName(sheetNo); 
	}

	public Map getDeployMapping() {
		return deployMapping;
	}

	/**
	 * Must be called before transformMessage, which iterates this map for every message.
	 */
	public void setDeployMapping(Map deployMapping) {
		this.deployMapping = deployMapping;
	}
}
