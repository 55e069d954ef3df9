import javax.swing.table.AbstractTableModel;

/**
 * Table model base. The model holds one column per field name, so a column index is also the
 * field index handed to the descriptors; the table shows only the subset named by
 * getDefaultColumns.
 */
public abstract class KTableModel extends AbstractTableModel
{
	/**
	 * Null until setColumns is called, so subclasses must call it before the model is given to a
	 * table.
	 */
	private String[] fieldNames;
	private String[] maxFieldText;

	public KTableModel()
	{
		super();
	}

	/**
	 * Sets the field names and, in the same order, the widest text each field shows.
	 */
	protected void setColumns(String[] fieldNames, String[] maxFieldText)
	{
		// The arrays are kept as given, not copied.
		this.fieldNames = fieldNames;
		this.maxFieldText = maxFieldText;
	}

	/**
	 * Names of the columns to display, in display order.
	 */
	public abstract Object[] getDefaultColumns();

	/**
	 * Tells the table that the rows changed.
	 */
	public abstract void updateDisplay();

	public int getColumnCount()
	{
		return fieldNames.length;
	}

	public String getColumnName(int column)
	{
		return fieldNames[column];
	}

	String getMaxFieldText(int column)
	{
		// maxFieldText must have at least as many entries as fieldNames.
		return maxFieldText[column];
	}
}
