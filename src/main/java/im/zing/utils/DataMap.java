/*
 * Parses a table from a string in which ASCII record separators (0x1E) split rows and unit
 * separators (0x1F) split cells, and keeps the first row as column names. The data-row indexes
 * taken by item, addItem, removeitem and indexof are shifted by one to skip that header, and
 * toString joins the rows back with the same separators.
 */
package im.zing.utils;

import android.text.TextUtils;

import java.util.ArrayList;

public class DataMap {
	private ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		
	public DataMap(String DataString) {
		TextUtils.StringSplitter splitterOut = new TextUtils.SimpleStringSplitter((char)0x1E);
		TextUtils.StringSplitter splitterIn = new TextUtils.SimpleStringSplitter((char)0x1F);
		splitterOut.setString(DataString);
		rows = new ArrayList<ArrayList<String>>();
		for(String datarow : splitterOut) {
			ArrayList<String> row = new ArrayList<String>();
			splitterIn.setString(datarow);
			for(String s : splitterIn) {
				row.add(s);
			}
			rows.add(row);
		}
	}
	
	public int count() {
		// The header row is left out, so a string holding only column names counts 0.
		return rows.size() - 1;
	}
	
	public int count(String Column, String Value) {
		int intCountedResults = 0;
		int intColumnIndex = columnIndex(Column);
		// Every row is scanned, the header included, and values are compared with exact case.
		for (ArrayList<String> row : rows) {
			if (row.get(intColumnIndex).equals(Value)) {
				intCountedResults = intCountedResults + 1;
			}
		}
		return intCountedResults;
	}
	
	public String[] columns() {
		return rows.get(0).toArray(new String[0]);
	}
	
	public int columnIndex(String Column) {
		int intColumnIndex = -1;
		ArrayList<String> row = rows.get(0);
		for (int i=0; i<row.size(); i++) {
			if (row.get(i).equals(Column)) {
				intColumnIndex = i;
				break;
			}
		}
		// Stays -1 when no header cell equals Column.
		return intColumnIndex;
	}
	
	public void clear() {
		// Only the header row is kept.
		rows.subList(1, rows.size()).clear();
	}
	
	public void additem(String values) {
		addItem(-1, values);
	}
	
	public void addItem(int insertIndex, String values) {
		TextUtils.StringSplitter splitterIn = new TextUtils.SimpleStringSplitter((char)0x1F);
		splitterIn.setString(values);
		ArrayList<String> row = new ArrayList<String>();
		for(String s : splitterIn) {
			row.add(s);
		}
		if (insertIndex < 0) {
			rows.add(row);
		} else {
			// insertIndex counts data rows, so 0 puts the row straight after the header; a
			// negative index appends it.
			rows.add(insertIndex + 1, row);
		}
	}
	
	public void removeitem(int index) {
		rows.remove(index + 1);
	}
	
	public int indexof(String column, String value) {
		int coli = columnIndex(column);
		int foundindex = -1;
		for (int i=1;i<rows.size();i++) {
			if (rows.get(i).get(coli).equalsIgnoreCase(value)) {
				// The match ignores case and gives the first data-row index, so the row right
				// after the header returns 0.
				foundindex = i - 1;
				break;
			}
		}
		return foundindex;
	}
	
	public String item(int index, String column) {
		ArrayList<String> row = rows.get(index + 1);
		if (row == null) {
			return "";
		} else {
			int i = columnIndex(column);
			if (i < row.size()) {
				return row.get(i);
			} else {
				return "";
			}
		}
	}
	
	public String item(String column) {
		return item(0, column);
	}
		
	@Override
	public String toString() {
		String strResult = "";
		for (ArrayList<String> row : rows) {
			String strRow = "";
			for (String s : row) {
				strRow += (char)0x1F + s;
			}
			// Each cell and each row gets a leading separator, which substring then drops, so the
			// string starts with the first cell itself.
			strResult += (char)0x1E + strRow.substring(1, strRow.length());
		}
		
		return strResult.substring(1, strResult.length());
	}
}
