/*
 * Turns an Excel workbook carried in a Mule message payload (File, byte array or InputStream) into
 * plain maps and lists, as the deployMapping configuration directs. transformMessage opens the
 * workbook and picks one sheet. It then applies "cell" rules, which read fixed cells into one map,
 * and a "loop" rule, which reads one map per row until an end condition matches or a row is
 * absent. Columns are given either as letters, turned into zero-based indexes by generateCol, or
 * as header texts found in a title row. Each cell is read as text by getCellString and then
 * converted by typeConvert.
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
import org.dom4j.Element;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

public class XlsToListOrMapSimpleTransformer extends AbstractMessageTransformer {
 
	 
	/**
	 * Maps each letter a to z to its zero-based column index 0 to 25. generateCol combines these
	 * values for one- and two-letter column names.
	 */
	private  Map lettersDigitalMapping =new CaseInsensitiveHashMap(){{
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
                           
        
    }}; 
	 
		/**
		 * Configuration read on every transformMessage call. Its keys are "cell", "loop", "name"
		 * and "index", so it must be set before the first message arrives.
		 */
		private Map deployMapping;
    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding)
            throws TransformerException {
        Object payload = message.getPayload();
        if (payload == null) {
            throw new TransformerException(MessageFactory
                    .createStaticMessage("当前消息Payload内容为空"));
        }
        // Only a stream opened here for a File is closed in the finally block. A byte array needs
        // no closing, and a caller's InputStream is left open.
        InputStream data = null;
        try {
            if (payload instanceof File) {
                data = new FileInputStream((File) payload);
            } else if (payload instanceof byte[]) {
                data = new ByteArrayInputStream((byte[])payload);
            }  else if(payload instanceof InputStream){
            	 data = (InputStream) payload;
            }
            else {
                // This exception, like every failure inside the try, is caught below and rethrown
                // wrapped in the generic parse exception, with the specific one kept as its cause.
                throw new TransformerException(
                        MessageFactory
                                .createStaticMessage("当前Transformer[" + this.getName()
                                        + "]不支持消息类型为[" + payload.getClass()
                                        + "]Payload"));
            } 
            Object cellMapping = this.deployMapping.get("cell");
            Object lineMapping=this.deployMapping.get("loop"); 
             String sheetName= this.deployMapping.get("name")==null?null:this.deployMapping.get("name").toString();
             String sheetIndex=this.deployMapping.get("index")==null?null:this.deployMapping.get("index").toString();
           Workbook workbook= read(data);//读取workbook
           Sheet sheet=null;
           // A non-blank index wins over the name. The index is 1-based, so "1" selects
           // getSheetAt(0).
           if (sheetIndex!=null&&sheetIndex.trim().length()!=0) {
        	 sheet= workbook.getSheetAt(Integer.parseInt(sheetIndex)-1); 
        }else if(sheetName!=null&&sheetName.trim().length()!=0){
        	  sheet=findSheet(workbook,sheetName);	 
        }else{
     		 throw new TransformerException(MessageFactory
                     .createStaticMessage("当前Transformer["
                             + this.getName() + "]未设置需要解析的sheet的名称或者Index"));
       } 
           Map parsedCellMappingMap=new HashMap();//存放cell标签解析结果
			if (cellMapping != null) {
				 
				List<Map> mappingList = (List) cellMapping;
				for (int i = 0; i < mappingList.size(); i++) {
		
					// Rule values pass through String.valueOf, so Integer and String both work. A
					// missing key becomes the text "null", so a missing isnull allows blanks and a
					// missing type stores nothing.
					Integer rowno = Integer.valueOf(String.valueOf(mappingList.get(i).get("row")));
					String colno = String.valueOf(mappingList.get(i).get("col"));//必须是字母
					String mappingName = String.valueOf(mappingList.get(i).get("mapping"));
					String mappingType =String.valueOf(mappingList.get(i).get("type"));
					String allowNull= String.valueOf(mappingList.get(i).get("isnull"));
					// Row numbers are 1-based, so row=3 with col="B" reads getRow(2).getCell(1).
					Row row=sheet.getRow(rowno-1);  
					Cell cell=row.getCell(Integer.valueOf(generateCol(colno)));
					String cellStringValue= getCellString(cell);
					if ("false".equalsIgnoreCase(allowNull)&&
							(cellStringValue==null||"".equals(cellStringValue))) {
						throw new TransformerException(MessageFactory.
								createStaticMessage("EXCEL文件中第["+rowno+"]行，第["+colno+"]列不能为空")); 
					}
					typeConvert( cellStringValue,parsedCellMappingMap,mappingName,mappingType); 
			 }
       }
			List  parsedLineMappingList=new ArrayList();//存放loop标签解析结果
			if (lineMapping!=null) {
				Map lineMappingMap =(Map) lineMapping;
				Object title=lineMappingMap.get("title");
				Object startLine=lineMappingMap.get("startLine");
				Object endConditions=lineMappingMap.get("endConditions"); 
				Object list=lineMappingMap.get("list");//获取解析规则的list
			if (list!=null) {
				List lineMappingList = (List) list;
				if (!lineMappingList.isEmpty()) {//解析规则对列，转成列索引
					if (startLine==null) {
						throw new TransformerException(MessageFactory.
								createStaticMessage("EXCEL解析起始行不能为空")); 
					}

					// Indexes are resolved once, before the row loop, and stay parallel by
					// position to lineMappingList, so entry j belongs to rule j.
					List colIndexes = new ArrayList();
					for (int i = 0; i < lineMappingList.size(); i++) {
					Map lineMap =(Map)lineMappingList.get(i);   
					String col=(String)lineMap.get("col");//获取每个映射对应的excel的列
					Pattern p =  Pattern.compile("^[A-Za-z]+$");   
					Matcher m = p.matcher(col);   
					Integer colIndex=null;
					// A col that is not purely letters, such as a header with spaces or digits,
					// can only be found by its header text, so a title row is required.
					if (!m.find()) {   //如果不是字母		
						if (title==null||title.toString().trim().length()==0) {
							throw new TransformerException(MessageFactory.
									createStaticMessage("EXCEL解析标题行不能为空")); 
						}  
						//根据标题行的标题对应到excel的列的索引
						String f=generateColBycellName((Integer.parseInt(title.toString())-1)+":"+col,sheet);
						if (f==null) { 
						throw new TransformerException(MessageFactory.
								createStaticMessage("在EXCEL解析标题行中不存在列名["+col+"]")); 
				         }  
				         colIndex= Integer.valueOf(f); 
		             }else if(title!=null&&title.toString().trim().length()!=0){//如果是个字母则，看是否有标题行如果有，则在标题行中找到和此列名称对应的列的索引，如果找不到则报错		
						// The 1-based title row is passed as a zero-based index: title "2" sends
						// "1:Qty".
						String f=generateColBycellName((Integer.parseInt(title.toString())-1)+":"+col,sheet);
						if (f==null) { 
						throw new TransformerException(MessageFactory.
								createStaticMessage("在EXCEL解析标题行中不存在列名["+col+"]")); 
				         }  
						 colIndex= Integer.valueOf(f);  
					 
		             }else{//根据列名转换为列索引 
			        	 colIndex=Integer.valueOf(generateCol(col)); 
		             } 	
					// The resolved indexes are kept for this message only, in list order, for the
					// row loop below.
					colIndexes.add(colIndex);//存放列索引
					}  
					// startLine is a 1-based row number held as a String. Reading stops at
					// zero-based row 65535, the sheet's 65536th row, unless checkEndCondition
					// stops it earlier.
					for (int i = Integer.parseInt((String) startLine)-1; i <=65535; i++) {//从起始行开始逐行读取，最多到第65536行
						Map lineParsedMap =new HashMap();//存放解析结果
						Row row=sheet.getRow(i);  
						// This runs before any cell is read, so an absent row ends the loop
						// instead of being read.
						boolean end=checkEndCondition((String)endConditions,row);
						if (end) {
							break;
						}
					
					for (int j = 0; j < lineMappingList.size(); j++) {
						Map lineMap =(Map)lineMappingList.get(j); 
						String mapping = (String)lineMap.get("mapping");
						String type =  (String)lineMap.get("type"); 
						String isnull =  (String)lineMap.get("isnull"); 
						Integer colIndex=(Integer) colIndexes.get(j); 
						
						String cellStringValue= getCellString(row.getCell(colIndex));
						 typeConvert( cellStringValue,lineParsedMap,mapping,type);
						
						if ("false".equalsIgnoreCase(isnull)&&
								(cellStringValue==null||"".equals(cellStringValue))) {
							throw new TransformerException(MessageFactory.
									createStaticMessage("EXCEL文件中第["+(i+1)+"]行，第["+lineMap.get("col")+"]列不能为空")); 
						}  
					} 
					
					// A row whose mapped cells are all blank yields an empty map, because
					// typeConvert stores nothing for blanks. Such a row is dropped and gets no
					// line number.
					if (!lineParsedMap.isEmpty()) {//解析的结果不能为空
						lineParsedMap.put("bokedee_parsed_excel_line_no", row.getRowNum()+1);
						parsedLineMappingList.add(lineParsedMap); 
					}
				}
			}
			 }
			}	 
			// Only loop results produce a List payload, and only cell results produce a Map
			// payload. When both sets are filled, or both are empty, the payload is a Map holding
			// both under "cell" and "loop".
			if (parsedCellMappingMap.size()==0&&parsedLineMappingList.size()!=0) {
				 message.setPayload(parsedLineMappingList); 
					return message; 
			}else if(parsedCellMappingMap.size()!=0&&parsedLineMappingList.size()==0){
				message.setPayload(parsedCellMappingMap); 
				return message;
			}
			Map map=new HashMap();
			map.put("cell", parsedCellMappingMap);
			map.put("loop", parsedLineMappingList);
			message.setPayload(map);			
			return message;
        } catch (Exception e) {
            throw new TransformerException(
                    MessageFactory.createStaticMessage("EXCEL解析出现异常"), e);
        } finally {
            if (payload instanceof File) {
                IOUtils.closeQuietly(data);
            }
        }
    } 
	/**
	 * endCondition is a comma-separated list of col=value pairs, for example "A=END,B=null". The
	 * loop stops if any pair matches. A pair matches when the cell text equals the value exactly,
	 * or when the value is "null" in any case and the cell reads as null.
	 */
	private boolean checkEndCondition(String endCondition, Row row) {
		if (row==null) {
		return true;
		}
		if (endCondition!=null&&endCondition.trim().length()!=0) { 
		String[]	endConditions = endCondition.split(",");
		for (int i = 0; i < endConditions.length; i++) { 
			String[] conditionEquals = endConditions[i].split("=");
			String colIndex = generateCol(conditionEquals[0]);
			Cell cell = row.getCell(Integer.parseInt(colIndex));
			String cellValue = getCellString(cell);
			if (conditionEquals[1].equals(cellValue)||(conditionEquals[1].equalsIgnoreCase("null")&&cellValue==null)) {
				return true;  //如果有一个条件满足则返回true
			}
		}
		return false;
		}else if(row!=null){
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Null or whitespace-only values store nothing. Type names match case-insensitively, and an
	 * unknown type stores nothing. A parse failure, such as "3.5" as integer, throws and ends the
	 * whole transform.
	 */
	private void typeConvert(String cellStringValue, Map parsedCellMappingMap, String mappingName,
			String mappingType) {
		if (cellStringValue!=null&&!"".equals(cellStringValue.trim())) {
			if ("date".equalsIgnoreCase(mappingType)) {
				parsedCellMappingMap.put(mappingName, ExcelDate.parseDate(cellStringValue)); 
			}else if("double".equalsIgnoreCase(mappingType)){
				parsedCellMappingMap.put(mappingName,Double.parseDouble(cellStringValue));
			}else if("integer".equalsIgnoreCase(mappingType)){
				parsedCellMappingMap.put(mappingName,Integer.parseInt(cellStringValue));
			}else if("string".equalsIgnoreCase(mappingType)){
				parsedCellMappingMap.put(mappingName,cellStringValue);
			}else if("long".equalsIgnoreCase(mappingType)){
				parsedCellMappingMap.put(mappingName,Long.parseLong(cellStringValue));
			}else if("Boolean".equalsIgnoreCase(mappingType)){
				// Boolean.parseBoolean gives true only for "true" in any case. Any other text
				// gives false.
				parsedCellMappingMap.put(mappingName,Boolean.parseBoolean(cellStringValue));
			}
		}
	}
	/**
	 * Walks up the dom4j parents recursively and returns the "name" attribute of the nearest
	 * ancestor element named worksheet.
	 */
	private String findParentSheet(Element ele){
		if ("worksheet".equalsIgnoreCase(ele.getParent().getName())) {
			return ele.getParent().attributeValue("name");
		}else{
		return findParentSheet(ele.getParent());
		}
	}
	/**
	 * Two letters map as (first+1)*26+second. "AB" gives 1*26+1=27 and "ZZ" gives 26*26+25=701.
	 * Names longer than two letters throw.
	 */
	private  String generateCol(String colName){ 
		if (colName.length()==1) {//26个  
				return String.valueOf(lettersDigitalMapping.get(colName));  
		}else if(colName.length()==2){//26*26个 
			String one=String.valueOf(colName.charAt(0));
			String two=String.valueOf(colName.charAt(1));
			//左边字母，右边字母
			Integer fnum=Integer.valueOf(String.valueOf(lettersDigitalMapping.get(one)))+1;
			Integer snum=Integer.valueOf(String.valueOf(lettersDigitalMapping.get(two)));
			Integer colIndex=fnum*26+snum;
			return String.valueOf(colIndex);
		}else{
			throw new RuntimeException("The colName["+colName+"] is more than 2 character."); 
		}
	}
	
	/**
	 * The cell name has the form "zeroBasedRow:headerText". Columns 0 to 255 of that row are
	 * scanned and compared after trimming, ignoring case, and the first match is returned as a
	 * string. "0:Name" with " name " in column C gives "2". If nothing matches, null is returned.
	 */
	private  String generateColBycellName(String cellName,Sheet sheet){
	//cellName格式: 行索引:列标题
		 String[]  splitCel=cellName.split(":");
		Row row=  sheet.getRow(Integer.valueOf(splitCel[0]));
		for (int i = 0; i < 256; i++) {
			Cell cell=row.getCell(i);
			String value =  getCellString(cell);  
			if (value!=null&&splitCel[1].equalsIgnoreCase(value.trim())) {//忽略大小写
				return String.valueOf(i);
			}
			 
		}
		return null;
	}
	
    /**
     * Blank, error and other cell types give null, which end conditions written as "null" rely on.
     */
    private String getCellString(Cell cell) {
        String dataString = null;
        if (cell != null) {
            switch (cell.getCellType()) {
            case Cell.CELL_TYPE_STRING:
                dataString = cell.getRichStringCellValue().getString();
                break;
            case Cell.CELL_TYPE_NUMERIC:
                dataString = readNumericCell(cell);
                break;
            case Cell.CELL_TYPE_BOOLEAN:
                dataString = Boolean.toString(cell.getBooleanCellValue());
                break;
            case Cell.CELL_TYPE_FORMULA:
                // read by the cached result: text, boolean, or else a number
                if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
                    dataString = cell.getRichStringCellValue().getString();
                } else if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_BOOLEAN) {
                    dataString = Boolean.toString(cell.getBooleanCellValue());
                } else {
                    dataString = readNumericCell(cell);
                }
                break;
            default:
                break;
            }
        }
        return dataString;
    }
    
	private String readNumericCell(Cell cell) {
		//解决科学计数问题
        double value=cell.getNumericCellValue(); 
        String dataString ;
        // Whole values that fit in an int are printed without a fraction, so 42.0 gives "42",
        // which integer rules can parse. Date cells come through as serial numbers here.
        if ((int)value == value)
        {
       	dataString = Integer.toString((int)value);
        }else{
        	dataString = Double.toString(cell.getNumericCellValue()); 
        }
        // Double.toString switches to exponent form, for example "1.0E10". The US format with up
        // to 30 fraction digits, and the grouping commas removed, gives "10000000000", and 1.5E-7
        // gives "0.00000015".
        if (dataString.contains("E")) { 
			NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
			formatter.setMaximumFractionDigits(30);
			String str = formatter.format(cell.getNumericCellValue());
			str=str.replaceAll(",", "");
			return str;
		}
		return dataString;
	}

	private Workbook read(InputStream inputXLS) throws IOException,
            InvalidFormatException {
        // WorkbookFactory detects the file format from the stream itself, so both older and newer
        // Excel formats are accepted.
        Workbook workbook = WorkbookFactory.create(inputXLS);
        for (int sheetNo = 0; sheetNo < workbook.getNumberOfSheets(); sheetNo++) {  
           readSheet(workbook, sheetNo);
        }
		return workbook;
    }
    
    /**
     * Returns the first sheet whose name matches, ignoring case. If none matches, it returns null.
     */
    private Sheet findSheet(Workbook workbook, String sheetName){  
        for (int sheetNo = 0; sheetNo < workbook.getNumberOfSheets(); sheetNo++) {
            Sheet sheet = workbook.getSheetAt(sheetNo); 
            String sheetN = workbook.getSheetName(sheetNo);  
            if (sheetN.equalsIgnoreCase(sheetName)) {//忽略大小写
            	 
            	return sheet;
            } 
        }
		return null;
    }
    
    private String readSheet(Workbook workbook, int sheetNo) {
        return workbook.getSheetName(sheetNo);
    }
	public Map getDeployMapping() {
		return deployMapping;
	}
	public void setDeployMapping(Map deployMapping) {
		this.deployMapping = deployMapping;
	} 
}
