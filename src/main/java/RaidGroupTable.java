/*
 * Shows RAID group descriptors from the database manager's RAID group database in a KTable inside
 * a scroll pane, filtered by metadata format, validate state and status and ordered by three sort
 * keys. Construction loads column and sort preferences, builds the table, then registers a
 * database update listener and runs it once. That listener rebuilds the sorted list through
 * getRaidGroupList, swaps it in and reselects the same RAID groups. Header clicks reorder the sort
 * descriptors and rerun the listener, while column moves or additions write the column order back
 * to preferences. The table model reads rows straight from raidGroupList, so a row index is a list
 * position.
 */
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RaidGroupTable extends JPanel implements SortInterface, GlobalConstants
{
	DatabaseManager     databaseManager;

	RaidGroupManagerTableModel raidGroupTableModel;
	KTable              raidGroupTable;
	JScrollPane         scrollPane;
	JLabel              raidGroupCountLabel;

	RaidGroupDatabase   raidGroupDatabase;
	/**
	 * The rows currently shown; table row N is element N. The update listener replaces the whole
	 * list rather than editing it.
	 */
	ArrayList           raidGroupList;

	/**
	 * Three slots, primary key first. getRaidGroupList compares by slot 0, then by 1 and 2 on
	 * ties, and a header click moves the clicked field into slot 0.
	 */
	SortDescriptor      sortDescriptors[];
	ArrayList           sortedList;

	Preferences         preferences;

	Object              defaultColumns[];

	RaidGroupDatabaseUpdateListener raidGroupDatabaseUpdateListener;

	/**
	 * These filter values are defaults. "All" for metadataFormat or raidGroupStatus means no
	 * filtering on that value, and validateState "Minimum" switches to the database's minimum
	 * list.
	 */
	String              metadataFormat = "All";
	String              validateState = "All";
  	String				raidGroupStatus = "All";
	int                 listSelection = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;

	/**
	 * Each constructor sets only its own filters and keeps the defaults for the rest. The filters
	 * must be assigned before initRaidGroupTable, because the first list is built there.
	 */
	public RaidGroupTable( DatabaseManager databaseManager,
                           Preferences     preferences, int rows,
                           String          validateState, String metadataFormat )
	{
		this.databaseManager    = databaseManager;
		this.raidGroupDatabase    = databaseManager.raidGroupDatabase;
		this.preferences        = preferences;
		this.validateState      = validateState;
		this.metadataFormat     = metadataFormat;

		initRaidGroupTable( rows );
	}

	public RaidGroupTable( DatabaseManager databaseManager,
                           Preferences     preferences, int rows,
	                       String          raidGroupStatus, int listSelection )
	{
		this.databaseManager    = databaseManager;
		this.raidGroupDatabase    = databaseManager.raidGroupDatabase;
		this.preferences        = preferences;
		this.raidGroupStatus      = raidGroupStatus;
		this.listSelection      = listSelection;

		initRaidGroupTable( rows );
	}

	public RaidGroupTable( DatabaseManager databaseManager,
                           Preferences     preferences, int rows, int listSelection )
	{
		this.databaseManager    = databaseManager;
		this.raidGroupDatabase    = databaseManager.raidGroupDatabase;
		this.preferences        = preferences;
		this.listSelection      = listSelection;

		initRaidGroupTable( rows );
	}

	public RaidGroupTable( DatabaseManager databaseManager,
						   Preferences preferences, int rows, String metadataFormat )
	{
		this.databaseManager    = databaseManager;
		this.raidGroupDatabase    = databaseManager.raidGroupDatabase;
		this.preferences        = preferences;
		this.metadataFormat     = metadataFormat;

		initRaidGroupTable( rows );
	}

	public RaidGroupTable( DatabaseManager databaseManager,
						   Preferences preferences, int rows )
	{
		this.databaseManager    = databaseManager;
		this.raidGroupDatabase    = databaseManager.raidGroupDatabase;
		this.preferences        = preferences;

		initRaidGroupTable( rows );
	}

	/**
	 * The scroll pane is also kept in scrollPane, which getScrollPane hands out. The list is
	 * loaded before the model is created, so getRowCount has a list to read once the table exists.
	 */
	private JScrollPane buildTable( int rows )
	{
		// Initialize table data.
		raidGroupList = getRaidGroupList();

		// Create and initialize the raidGroup table.
		raidGroupTableModel = new RaidGroupManagerTableModel();
		raidGroupTable = new KTable( raidGroupTableModel, rows );
		raidGroupTable.setSelectionMode(listSelection);
		raidGroupTable.getColumnModel().addColumnModelListener(new RaidGroupTableColumnModelListener());

		// Add listeners to table objects.
		MouseAdapter listMouseListener = new MouseAdapter()
		{
			public void mouseClicked( MouseEvent evt )
			{
				// Header Listener
				JTableHeader th         = (JTableHeader) evt.getSource();
				TableColumnModel tcm    = th.getColumnModel();
				int viewColumn          = tcm.getColumnIndexAtX( evt.getX() );
				// The view column is mapped to its model index because sort descriptors hold model
				// indexes, which stay fixed when columns are dragged.
				int modelIndex          = tcm.getColumn( viewColumn ).getModelIndex();
				int sortDescriptorIndex = -1;

				// Update sort descriptors.
				for ( int count = 0; count < sortDescriptors.length; count++ )
				{
					if ( sortDescriptors[count].field == modelIndex )
					{
						sortDescriptorIndex = count;
						break;
					}
				}

				// The flip mirrors loadPreferences, where "Ascending" maps to 1. A field found
				// ascending is made descending; a descending or unsorted field is made ascending.
				int direction = ( sortDescriptorIndex != -1 && sortDescriptors[sortDescriptorIndex].isAscending ) ? 0 : 1;
				if ( sortDescriptorIndex == -1 )
					sortDescriptorIndex = sortDescriptors.length - 1;

				// Walking from the clicked slot (or the last one, whose key is dropped, for an
				// unsorted field) to the front, every descriptor before it moves one slot right
				// and the clicked field becomes the primary key.
				for ( int count = sortDescriptorIndex ; count >= 0; count-- )
				{
					// Example with slots [A asc, B asc, C asc] and a click on C: C is found at 2
					// and is ascending, so direction is 0. Slot 2 takes B, slot 1 takes A and slot
					// 0 becomes C descending, giving [C desc, A, B].
					if ( count > 0 )
					{
						sortDescriptors[count] = new SortDescriptor( sortDescriptors[count - 1] );
					}
					else
					{
						sortDescriptors[count] = new SortDescriptor( modelIndex, direction );
					}
				}

				// Rerunning the update listener re-sorts the list with the new keys and keeps the
				// selection. savePreferences then writes the column order.
				raidGroupDatabaseUpdateListener.run();
				savePreferences();
			}
		};

		raidGroupTable.addMouseListener( new MouseTableListener() );
		JTableHeader th = raidGroupTable.getTableHeader();
		th.addMouseListener( listMouseListener );

		// The viewport is painted with the table's background so the space below the last row
		// matches the rows.
		scrollPane = new JScrollPane( raidGroupTable );
		scrollPane.getViewport().setBackground( raidGroupTable.getBackground() );
		return scrollPane;
	}

	public void dispose()
	{
		// Stops database callbacks from reaching this table.
		raidGroupDatabase.removeUpdateListener( raidGroupDatabaseUpdateListener );
	}

	/**
	 * Synchronized with setSortDescriptors so the descriptors are not swapped mid-sort. Builds a
	 * fresh list by insertion: each raw descriptor that passes the metadata filter goes before the
	 * first entry for which compare returns 1 or more on the first of the three keys that differs.
	 * It goes after every entry it ties with on all keys, so equal items keep database order.
	 */
	private synchronized ArrayList getRaidGroupList()
	{
		ArrayList list;
		ArrayList rawList;

		// Get raidGroup list.
		if ( validateState.equals( "Minimum" ) )
			rawList = raidGroupDatabase.getMinimumRaidGroupList( metadataFormat );
		else if ( raidGroupStatus.equals( "All" ) )
			rawList = raidGroupDatabase.getRaidGroupList( false );
		else
			rawList = raidGroupDatabase.getRaidGroupList( raidGroupStatus );

		// Filter out raidGroups.
		list = new ArrayList();

		for ( int rawIndex = 0; rawIndex < rawList.size(); rawIndex++ )
		{
			RaidGroupDescriptor rawRaidGroup = (RaidGroupDescriptor) rawList.get( rawIndex );

			// Skips descriptors whose metadata format differs, unless the filter is "All".
			if ( ( ! rawRaidGroup.metadataFormat.equals( metadataFormat ) ) && ( ! metadataFormat.equals( "All" ) ) )
				continue;

			int listIndex;
			for ( listIndex = 0; listIndex < list.size(); listIndex++ )
			{
				RaidGroupDescriptor listRaidGroup = (RaidGroupDescriptor) list.get( listIndex );

				// Example: the list is [P, Q]. Raw R gives -1 against P on key 0, so the scan goes
				// on. Against Q it gives 0 on key 0 and 1 on key 1, so the scan breaks at 1 and R
				// lands between P and Q.
				int compareResult = rawRaidGroup.compare( listRaidGroup, sortDescriptors[0] );
				if ( compareResult >=  1 )
					break;
				else if ( compareResult == 0 )
				{
					compareResult = rawRaidGroup.compare( listRaidGroup, sortDescriptors[1] );
					if ( compareResult >= 1 )
						break;
					else if ( compareResult == 0 )
						if ( rawRaidGroup.compare( listRaidGroup, sortDescriptors[2] ) >= 1 )
							break;
				}
			}

			// With no break, listIndex equals list.size() and the descriptor is appended.
			list.add( listIndex, rawRaidGroup );
		}

		return list;
	}

	public JScrollPane getScrollPane()
	{
		return scrollPane;
	}

	public ArrayList getSelectedRaidGroups()
	{
		ArrayList selectedItems = new ArrayList();
		int[] selectedRows = raidGroupTable.getSelectedRows();

		for ( int count = 0; count < selectedRows.length; count++ )
		{
			// Selected view rows are used directly as list positions, so this holds only while the
			// table shows rows in raidGroupList order.
			RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor) raidGroupList.get( selectedRows[count] );
			selectedItems.add( raidGroupDescriptor );
		}

		return selectedItems;
	}

	/**
	 * Order matters. loadPreferences must fill sortDescriptors before buildTable sorts the first
	 * list, and savePreferences needs the table's column model, so it comes last.
	 */
	private void initRaidGroupTable( int rows )
	{
		// Load preferences.
		loadPreferences();

		// Create table.
		buildTable( rows );

		// Register for updates from database.
		raidGroupDatabaseUpdateListener = new RaidGroupDatabaseUpdateListener();
		raidGroupDatabase.addUpdateListener( raidGroupDatabaseUpdateListener );
		raidGroupDatabaseUpdateListener.run();

		savePreferences();
	}

	private void loadPreferences()
	{
		ArrayList textColumns = new ArrayList();
		String defaultColumnText = "";
		String columnText;
		// If no saved name matches a field name, the default list is stored and parsed again. The
		// loop ends once some name matches, which requires a default name to be in fieldNames.
		while ( true )
		{
			// Get column list.
			defaultColumnText = "RAID Group,Configuration,Status,Capacity";
			columnText = preferences.get( "Table Columns", defaultColumnText );

			// Get column names from preferences.
			int startIndex = 0;
			while ( true )
			{
				// Find the location of next column name.
				int endIndex = columnText.indexOf( ",", startIndex );

				// If no comma, then this is the end.
				if ( endIndex == -1 )
					endIndex = columnText.length();
				// Example: "RAID Group,Status" first gives "RAID Group" (0 to 10). startIndex then
				// becomes 11 and no further comma is found, so "Status" runs to the end and
				// startIndex passes the length. A trailing comma ends the scan without adding an
				// extra name.
				String columnName = columnText.substring( startIndex, endIndex );

				// If column doesn't exist, we will set preference to default value.
				for ( int count1 = 0; count1 < RaidGroupDescriptor.fieldNames.length; count1++ )
				{
					// Names are compared trimmed, so spaces around commas are tolerated.
					if ( RaidGroupDescriptor.fieldNames[count1].trim().equals( columnName.trim() ) )
					{
						textColumns.add( columnName );
					}
				}

				// Increment start index.
				startIndex = endIndex + 1;

				// Break if this was the last item in list.
				if ( startIndex >= columnText.length() )
					break;
			}

			// Break out of loop if some columns found.
			if ( textColumns.size() > 0 )
				break;
			else
				// Put default value into Preferences so we don't ever get into fatal loop.
				preferences.put( "Table Columns", defaultColumnText );
		}

		defaultColumns = new Object[textColumns.size()];
		for ( int count = 0; count < textColumns.size(); count++ )
			defaultColumns[count] = textColumns.get( count );

		defaultColumns = new Object[3];
		defaultColumns = new String[] { "RAID Group", "Configuration", "Status" };

		sortedList      = new ArrayList();
		sortDescriptors = new SortDescriptor[3];

		String sortField;
		String sortDirection;

		String defaultFields[] = new String[3];
		defaultFields[0] = "RAID Group";
		defaultFields[1] = "Configuration";
		defaultFields[2] = "Status";

		String defaultSorts[] = new String[3];
		defaultSorts[0] = "Ascending";
		defaultSorts[1] = "Ascending";
		defaultSorts[2] = "Ascending";

		// Each slot gets the index of the field whose name equals the saved name exactly, without
		// trimming. "Ascending" gives direction 1 and anything else gives 0. A saved name that
		// matches no field leaves that slot null.
		for ( int count = 0; count < sortDescriptors.length; count++ )
		{
			sortField = preferences.get( "Table Sort Field" + count, defaultFields[count] );
			sortDirection = preferences.get( "Table Sort Direction" + count, defaultSorts[count] );

			for ( int count1 = 0; count1 < RaidGroupDescriptor.fieldNames.length; count1++ )
			{
				if ( RaidGroupDescriptor.fieldNames[count1].equals( sortField ) )
				{
					sortDescriptors[count] = new SortDescriptor( count1, sortDirection.equals( "Ascending" ) ? 1 : 0 );
					break;
				}
			}
		}
	}

	/**
	 * Joins the column identifiers in current view order with commas. For example, columns RAID
	 * Group then Status give "RAID Group,Status", which loadPreferences parses back. This needs
	 * raidGroupTable to exist, and each identifier must be a String.
	 */
	private void savePreferences()
	{
		// Write columns to preferences.

		TableColumnModel columnModel = raidGroupTable.getColumnModel();
		String columnText = "";
		TableColumn column;
		String fieldName;

		for ( int count = 0; count < columnModel.getColumnCount(); count++ )
		{
			if ( count != columnModel.getColumnCount() - 1 )
			{
				column = columnModel.getColumn( count );
				fieldName = (String) column.getIdentifier();
				columnText += fieldName.trim() + ",";
			}
			else
			{
				column = columnModel.getColumn( count );
				fieldName = (String) column.getIdentifier();
				columnText += fieldName.trim();
			}
		}

		columnText = columnText.trim();
		preferences.put( "Table Columns", columnText );

		for ( int count = 0; count < 3; count++ )
		{
		}
	}

	/**
	 * Synchronized with getRaidGroupList. getRaidGroupList reads slots 0 to 2, so the new array
	 * needs three entries, and the listener run re-sorts at once.
	 */
	public synchronized void setSortDescriptors( SortDescriptor[] newSortDescriptors )
	{
		sortDescriptors = newSortDescriptors;
		raidGroupDatabaseUpdateListener.run();
		savePreferences();
	}

	/**
	 * Columns come from the reduced field name set, and row values are read live from
	 * raidGroupList.
	 */
	class RaidGroupManagerTableModel extends KTableModel
	{
		public RaidGroupManagerTableModel()
		{
			super();
			setColumns( RaidGroupDescriptor.reducedFieldNames, RaidGroupDescriptor.reducedMaxFieldText );
		}

		public Object[] getDefaultColumns()
		{
			return defaultColumns;
		}

		public int getRowCount()
		{
			return raidGroupList.size();
		}

		public Object getValueAt( int row, int column )
		{
			RaidGroupDescriptor raidGroupDescriptor;
			String value;

			if ( row >= raidGroupList.size() )
				value = "";
			else
			{
				raidGroupDescriptor = (RaidGroupDescriptor) raidGroupList.get( row );
				value = raidGroupDescriptor.getFieldValue( column );
				// "N/A" in any case shows blank, and every cell gets a leading space. A row past
				// the list's end shows just the space.
				if ( value.equalsIgnoreCase( "N/A" ) )
					value = "";
			}

			return " " + value;
		}

		/**
		 * A non-empty list is announced as rows 0 to size-1 inserted, an empty one as row 0
		 * deleted.
		 */
		public void updateDisplay()
		{
			// Update the display.
			if ( raidGroupList.size() > 0 )
				fireTableRowsInserted( 0, raidGroupList.size() - 1 );
			else
				fireTableRowsDeleted( 0, 0 );
		}
	}

	/**
	 * Only additions and moves write preferences, so the saved column order follows drags.
	 */
	class RaidGroupTableColumnModelListener implements TableColumnModelListener
	{
		public void columnAdded( TableColumnModelEvent e )
		{
			savePreferences();
		}

		public void columnMarginChanged( ChangeEvent e )
		{
		}

		public void columnMoved( TableColumnModelEvent e )
		{
			savePreferences();
		}

		public void columnRemoved( TableColumnModelEvent e )
		{
		}

		public void columnSelectionChanged( ListSelectionEvent e )
		{
		}
	}

	/**
	 * Only a right-button release acts; clicks and presses are ignored.
	 */
	class MouseTableListener extends MouseAdapter

	{
		public void mouseClicked( MouseEvent e )
		{
		}

		public void mousePressed( MouseEvent evt )

		{
		}

		public void mouseReleased( MouseEvent evt )

		{
			int mouseSelectedRow;
			RaidGroupDescriptor raidGroupDescriptor;

			// Modifiers of exactly BUTTON3_MASK are taken as the right-button release. The row is added
			// to the selection, not made the only selection.
			if ( evt.getModifiers() == MouseEvent.BUTTON3_MASK )
			{
				mouseSelectedRow = raidGroupTable.rowAtPoint( new Point( evt.getX(), evt.getY() ) );

				// rowAtPoint returns -1 below the last row, which selects nothing.
				if ( mouseSelectedRow != -1 && mouseSelectedRow < raidGroupTable.getRowCount() )
				{
					raidGroupTable.addRowSelectionInterval( mouseSelectedRow, mouseSelectedRow );

					raidGroupDescriptor = (RaidGroupDescriptor) raidGroupList.get( mouseSelectedRow );
				}
			}
		}
	}

	/**
	 * Rebuilds the list and swaps it in. When rows are selected, it finds each one's descriptor in
	 * the old list, locates it in the new list by == on raidGroup, and reselects it there. Once
	 * terminate is called, later runs do nothing.
	 */
	protected class RaidGroupDatabaseUpdateListener implements Runnable
	{
		boolean active = true;

		public RaidGroupDatabaseUpdateListener()
		{}

		public void run()
		{
			if ( ! active )
				return;

			ArrayList newRaidGroupList = getRaidGroupList();
			int[] selectedRows;

			if ( raidGroupTable.getSelectedRow() == -1 )
			{
				raidGroupList = newRaidGroupList;
				raidGroupTableModel.updateDisplay();

				return;
			}

			// Save selected rows.
			selectedRows = raidGroupTable.getSelectedRows();
			// Old descriptors must be read before raidGroupList is replaced, since selected rows
			// index the old list. Example: row 2 holds group X and X is at 0 in the new list, so 0
			// is stored. A group no longer listed stores -1 and is not reselected.
			for ( int selectedIndex = 0; selectedIndex < selectedRows.length; selectedIndex++ )
			{
				RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor) raidGroupList.get( selectedRows[selectedIndex] );

				boolean found = false;
				int newIndex;
				for ( newIndex = 0; newIndex < newRaidGroupList.size(); newIndex++ )
				{
					RaidGroupDescriptor newRaidGroupDescriptor = (RaidGroupDescriptor) newRaidGroupList.get( newIndex );
					if ( newRaidGroupDescriptor.raidGroup == raidGroupDescriptor.raidGroup )
					{
						found = true;
						break;
					}
				}

				if ( found )
				{
					selectedRows[selectedIndex] = newIndex;
				}
				else
					selectedRows[selectedIndex] = -1;
			}

			// Update table.
			raidGroupList = newRaidGroupList;
			// Clearing first drops the old indexes, which may now point to other groups, before
			// the rows are reselected.
			raidGroupTable.clearSelection();
			raidGroupTableModel.updateDisplay();

			// Restore selected raidGroups.
			for ( int selectedIndex = 0; selectedIndex < selectedRows.length; selectedIndex++ )
			{
				int rowIndex = selectedRows[selectedIndex];
				if ( rowIndex != -1 )
					raidGroupTable.addRowSelectionInterval( rowIndex, rowIndex );
			}
		}

		public void terminate()
		{
			active = false;
		}
	}
}
