import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Table that shows the default columns of a KTableModel. Each column is sized to its widest text
 * and the visible height is the given number of rows.
 */
public class KTable extends JTable
{
	public KTable(KTableModel model, int rows)
	{
		// Passing a column model turns off automatic column creation, so only the default
		// columns are shown.
		super(model, new DefaultTableColumnModel());
		Object[] columns = model.getDefaultColumns();
		FontMetrics fontMetrics = getFontMetrics(getFont());
		int tableWidth = 0;

		for (int index = 0; index < columns.length; index++)
		{
			// Names are matched ignoring surrounding spaces, as the tables' preference parsers
			// keep them untrimmed. The identifier keeps the name as given.
			for (int field = 0; field < model.getColumnCount(); field++)
			{
				String fieldName = model.getColumnName(field);
				if (fieldName.trim().equals(((String) columns[index]).trim()))
				{
					// Width is the wider of the longest value with a leading space and the header,
					// plus 16 pixels. For example, " 65535" at 38 pixels against "Port" at 26
					// gives 54.
					int width = Math.max(fontMetrics.stringWidth(" " + model.getMaxFieldText(field)),
					                     fontMetrics.stringWidth(fieldName)) + 16;
					// The model index is the field index, so display order can differ from model
					// order.
					TableColumn column = new TableColumn(field, width);
					column.setIdentifier(columns[index]);
					column.setHeaderValue(fieldName);
					addColumn(column);
					tableWidth += width;
					break;
				}
			}
		}

		// A default column with no matching field is skipped and adds no width. Height is rows
		// times the row height, so 6 rows of 16 pixels give 96.
		setPreferredScrollableViewportSize(new Dimension(tableWidth, rows * getRowHeight()));
	}
}
