import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/*
 * SpareTable class implemented as a KTable
 */
public class SpareTable extends JPanel
	implements SortInterface, GlobalConstants
   {
	// Fields that appear as column headers in the table
	// (when set, used instead of the column preferences):
   String spareFields = "Device,Type,RAID Group,Starting LBN,Capacity";

	// The column names shown in the table:
	Object defaultColumns[];
	
	// The user's order of priority in sorting.
	SortDescriptor sortDescriptors[];

	// The device database to operate over:
	DeviceDatabase deviceDatabase;
	
   // Format of RAID metadata
   // (values: "Old" or "New")
   String metadataFormat;

	// User preference file access
	Preferences preferences;

	// The user interface components of a spare table viewer
	JScrollPane scrollPane;
	
	// An array list of the spares in the order sorted:
	ArrayList spareList;

	// for GUI display:
	SpareManagerTableModel spareTableModel;
	KTable spareTable;
	
   SpareDatabaseUpdateListener spareDatabaseUpdateListener;

	ArrayList sortedList;

	/**
	 * metadataFormat must not be null; it selects both the visible columns and which segments
	 * count as spares.
	 */
	public SpareTable (DatabaseManager databaseManager, Preferences preferences, int rowCount, String metadataFormat)
      {
		deviceDatabase = databaseManager.deviceDatabase;
		this.preferences = preferences;
      this.metadataFormat = metadataFormat;
		
      // Old metadata has no RAID Group column, because legacy spares belong to no group.
      if (metadataFormat.equals ("Old"))
         spareFields = "Device,Type,Starting LBN,Capacity";
      
		// Preferences must load first: buildTable sorts with sortDescriptors, which
		// loadPreferences fills in.
		loadPreferences();
		
		buildTable(rowCount);
		spareDatabaseUpdateListener = new SpareDatabaseUpdateListener();
		deviceDatabase.addUpdateListener(spareDatabaseUpdateListener);
		// Fills the table once right away rather than waiting for the first database update.
		spareDatabaseUpdateListener.run();
		
		// Stores the column order the table actually built, after columns were resolved against
		// the field names.
		savePreferences();
		
		} // SpareTable ()

	private JScrollPane buildTable(int rowCount)
      {

		// getSpareList reads sortDescriptors, so loadPreferences must already have run.
		spareList = getSpareList();

		spareTableModel = new SpareManagerTableModel(this);
		spareTable = new KTable(spareTableModel, rowCount);
		spareTable.getColumnModel().addColumnModelListener (new SpareTableColumnModelListener ());

		// A listener for clicks on the table header
		MouseAdapter listMouseListener = new MouseAdapter ()
			{
			public void mouseClicked (MouseEvent event)
            {
			   }

			public void mousePressed(MouseEvent event)
            {
			   }
			public void mouseReleased(MouseEvent event)
            {
			   } // mouseReleased ()

			}; // MouseAdapter listMouseListener = new MouseAdapter()

		spareTable.addMouseListener(new MouseTableListener(this));

		JTableHeader th = spareTable.getTableHeader();
		th.addMouseListener(listMouseListener);

		scrollPane = new JScrollPane(spareTable);
		scrollPane.getViewport().setBackground( spareTable.getBackground() );

		return( scrollPane );
		} // buildTable()

	public void dispose ()
		{
		deviceDatabase.removeUpdateListener(spareDatabaseUpdateListener);
		} // dispose()

	public JScrollPane getScrollPane()
		{
		return( scrollPane );
		} // getScrollPane()

	/**
	 * Selected view rows are used as indexes into spareList. This assumes the view shows rows in
	 * list order.
	 */
	public ArrayList getSelectedSpares ()
		{
		ArrayList selectedList = new ArrayList ();
		int[] selectedRows = spareTable.getSelectedRows();

		for (int count = 0; count < selectedRows.length; ++ count )
			{
			SpareDescriptor spareDescriptor = (SpareDescriptor) spareList.get (selectedRows[count]);

			selectedList.add (spareDescriptor);
			} // for each selected row in displayed table

		return selectedList;
		} // getSelectedSpares ()

	/**
	 * Builds the spare list from the device database and returns it sorted by the three sort
	 * descriptors. Devices marked Unused are skipped entirely.
	 */
	synchronized public ArrayList getSpareList ()
		// Loop for all devices. If device not unused and segment type is either Global Spare
		// or Dedicated Spare (or legacy spare) add its parameters to the spare list
		{
		ArrayList newSpareList = new ArrayList ();
		ArrayList sortedList = new ArrayList();
		
		ArrayList deviceList = deviceDatabase.getDeviceList();
		for (int deviceIndex = 0; deviceIndex < deviceList.size (); ++deviceIndex)
         {
         DeviceDescriptor deviceDescriptor = (DeviceDescriptor) deviceList.get(deviceIndex);
			if (!deviceDescriptor.status.equals ("Unused"))
            {
				for (int segmentIndex = 0; segmentIndex < deviceDescriptor.segmentArray.size(); ++segmentIndex)
               {
					SegmentDescriptor segmentDescriptor = (SegmentDescriptor) deviceDescriptor.segmentArray.get (segmentIndex);
               SpareDescriptor spareDescriptor;
					
					// New metadata counts dedicated and global spares. Any other format counts
					// only legacy spares.
					if (metadataFormat.equals ("New"))
                  {
						if (segmentDescriptor.status.equals ("Dedicated Spare") ||
                     segmentDescriptor.status.equals ("Global Spare"))
                     {
						   spareDescriptor = new SpareDescriptor ();

                     spareDescriptor.device = Integer.toString (deviceDescriptor.device);
						   spareDescriptor.type = segmentDescriptor.status;
						   spareDescriptor.raidGroup = segmentDescriptor.raidGroup;
						   spareDescriptor.startingPlbn = segmentDescriptor.startingPlbn;
							spareDescriptor.capacity = segmentDescriptor.capacity;
							
							newSpareList.add (spareDescriptor);
							}
						} // New metadata
					else
                  {
						if (segmentDescriptor.status.equals ("Legacy Spare"))
                     {
						   spareDescriptor = new SpareDescriptor ();

                     spareDescriptor.device = Integer.toString (deviceDescriptor.device);
						   spareDescriptor.type = segmentDescriptor.status;
						   spareDescriptor.raidGroup = segmentDescriptor.raidGroup;
						   spareDescriptor.startingPlbn = segmentDescriptor.startingPlbn;
							spareDescriptor.capacity = segmentDescriptor.capacity;
							
							newSpareList.add (spareDescriptor);
							}
						} // Old metadata

					} // for all segments of the device
				}
			}

		// Spare Descriptor Disk List has been built.  Now sort it with an
		// insertion sort.
		//-----------------------------------------------------------------

		for (int sourceIndex = 0; sourceIndex < newSpareList.size (); sourceIndex++)
         {
			SpareDescriptor sourceSpare = (SpareDescriptor)newSpareList.get (sourceIndex);

			int destIndex;
			for (destIndex = 0; destIndex < sortedList.size (); ++destIndex)
				{
				SpareDescriptor destSpare = (SpareDescriptor)sortedList.get (destIndex);
				
				// Exactly three descriptors are assumed. Any of them can be null if its field name
				// did not match a known field.
				int result = sourceSpare.compare (destSpare, sortDescriptors[0]);

				// Store if source should be added at position higher than the destination
				if (result >= 1) break;
					
				// To handle ties the source should be stacked below the destination (at a position higher)
				if (result == 0)
					{
					result = sourceSpare.compare (destSpare, sortDescriptors[1]);

					if (result >= 1) break;
					if (result == 0)
						{
						// If tied again, decide by the third sort key
						if (sourceSpare.compare (destSpare, sortDescriptors[2]) >= 1) break;
						} // if the new sort field is also tied
					} // if a tie due to the first
				} // for destIndex...
				
			sortedList.add (destIndex, sourceSpare);
			} // for each spare in unsorted list
			
		return sortedList;
		} // getSpareList ()

	/**
	 * Resolves the displayed columns and three sort keys. When spareFields is set it overrides
	 * both stored columns and stored sort keys. Otherwise values come from preferences.
	 */
	private void loadPreferences()
		{
		String spareFieldNames[] = SpareDescriptor.fieldNames;
		String tableColumns;

		ArrayList fieldList = new ArrayList();

		// The outer loop retries after writing a fallback column list. If spareFields is set but
		// matches no field, nothing changes between passes and the loop never ends.
		while (true)
			{
			// For overriding with specific column names
			if ( spareFields != null ) tableColumns = spareFields;
         else tableColumns = preferences.get ("Table Columns", "Device,Type,RAID Group,Starting LBN,Capacity");

			// Parse the table column string to find the wanted columns.  Build an
			// array of Columns for use in constructing table
			int commaIndex = 0;
			int startIndex = 0;
			while (true)
				{
				// Splits on commas by hand. For example, "Device,Type" gives "Device" and then
				// "Type". An empty string makes substring(1,0) throw.
				commaIndex = tableColumns.indexOf ( ",", startIndex );

				if ( commaIndex == -1 ) commaIndex = tableColumns.length();

				String fieldName = tableColumns.substring ( startIndex, commaIndex );
				for (int fieldIndex = 0; fieldIndex < spareFieldNames.length; ++fieldIndex)
					{
					if (spareFieldNames[fieldIndex].trim().equals (fieldName.trim()))
						{
						// The original, untrimmed name is stored, so column names keep any
						// surrounding spaces.
						fieldList.add ( fieldName );
						}
					} // for fieldIndex...
				startIndex = commaIndex + 1;

				if (startIndex >= tableColumns.length())
					{
					if (fieldList.size () > 0)
						{
						// Create the array of columns for use in building table etc.
						defaultColumns = new Object [fieldList.size()];
						for (int stringIndex = 0; stringIndex < fieldList.size (); ++stringIndex )
							defaultColumns[stringIndex] = fieldList.get( stringIndex );

						// Fetch several user preferences concerning sort keys and order
						String defaultSortFields[] = {"Device", "Type", "RAID Group", "Starting LBN", "Capacity"};
						String defaultSortDirections[] = {"Ascending", "Ascending", "Ascending", "Ascending", "Ascending"};

						// Always three keys: device, then type, then RAID group, unless
						// preferences override them.
						sortDescriptors = new SortDescriptor[3];
						
						for (int sorter = 0; sorter < sortDescriptors.length; sorter++)
							{
							String field = defaultSortFields[sorter];
							String direction = defaultSortDirections[sorter];
						
							if (spareFields == null)
								{
								field = preferences.get ("Table Sort Field" + sorter, defaultSortFields[sorter]);
								direction = preferences.get ("Table Sort Direction" + sorter, defaultSortDirections[sorter]);
								}
								
							for (int index = 0; index < spareFieldNames.length; index++)
								{
								if (spareFieldNames[index].equals (field))
									{
									// Any direction other than Ascending maps to 0.
									sortDescriptors[sorter] = new SortDescriptor (index, direction.equals("Ascending") ? 1 : 0);
									break;
									}
								}
							} // for (int sorter = 0...)
							
						return;
						} // if there is at least one valid column to display

					else // If no valid fields exist try default
						{
						// If prefs file failed totally fall back on this
						if (spareFields == null) preferences.put ("Table Columns", "RAID Group,Member,Device,Status,Capacity");
						break;
						}
					} // if startIndex >= tableColumns.length ()
				} // while 

			} // outer while (true)
		} // loadPreferences()

	private void savePreferences ()
		{
		String tableColumns = "";

		// Writes the current column identifiers back as a comma list, in view order.
		TableColumnModel tableColumnModel = spareTable.getColumnModel();

		for (int index = 0; index < tableColumnModel.getColumnCount(); index++)
			{
			if (index != tableColumnModel.getColumnCount() - 1)
				{
				tableColumns += ((String) tableColumnModel.getColumn(index).getIdentifier()).trim() + ",";
				}
			else
				{
				tableColumns += ((String) tableColumnModel.getColumn(index).getIdentifier()).trim();				
				}
			} // for each TableColumn in the model)

		tableColumns.trim();
		preferences.put ("Table Columns", tableColumns);
		} // savePreferences ()

	synchronized public void setSortDescriptors (SortDescriptor[] newSortDescriptors)
		{
		// Store the user-specified set of sort fields and directions and use them to sort the table:
		sortDescriptors = newSortDescriptors;

		spareDatabaseUpdateListener.run();
		savePreferences();
		} // setSortDescriptors ()

	static class SpareManagerTableModel extends KTableModel
		{
		private final SpareTable table;

		public SpareManagerTableModel( SpareTable table )
			{
			this.table = table;
			this.setColumns (SpareDescriptor.fieldNames, SpareDescriptor.maxFieldText);
			}

		public Object[] getDefaultColumns()
			{
			return( table.defaultColumns ); // The design places this information in the table
			}

		public int getRowCount()
			{
			// spareList is read without synchronization. A replacement list becomes visible here
			// as soon as it is assigned.
			return table.spareList.size ();
			}

		public Object getValueAt(int rowIndex, int columnIndex)
			{
			String fieldValue;
	
			if ( rowIndex >= table.spareList.size() ) fieldValue = "";
			else
				{
				SpareDescriptor spareDescriptor = (SpareDescriptor) table.spareList.get (rowIndex);
				fieldValue = spareDescriptor.getFieldValue (columnIndex);
				}
			
			// N/A values are shown blank. Every cell gets a leading space.
			if (fieldValue.equalsIgnoreCase ("N/A")) fieldValue = "";
			

			return " " + fieldValue;
			} // getValueAt()

		/**
		 * Fires an insert for the full range or a delete of row 0, even when the row count
		 * actually shrank. This relies on the table redrawing from getRowCount().
		 */
		public void updateDisplay()
			{
			if (table.spareList.size() > 0)
				{
				fireTableRowsInserted( 0, table.spareList.size() - 1 );
				}
			else
				{
				fireTableRowsDeleted( 0, 0 );
				}

			} // public void updateDisplay ()

		} // class SpareManagerTableModel

	class SpareTableColumnModelListener implements TableColumnModelListener
		{
		//-----------------------------------------------------------------------
		public void columnAdded (TableColumnModelEvent e)
			{
			savePreferences ();
			} // columnAdded ()
		//-----------------------------------------------------------------------
		public void columnMarginChanged (ChangeEvent e)
			{

			} // columnMarginChanged ()
		//-----------------------------------------------------------------------
		public void columnMoved (TableColumnModelEvent e)
			{
			savePreferences ();
			} // columnMoved ()
		//-----------------------------------------------------------------------
		public void columnRemoved (TableColumnModelEvent e)
			{

			} // columnRemoved ()
		//-----------------------------------------------------------------------
		public void columnSelectionChanged (ListSelectionEvent e)
			{

			} // columnSelectionChanged ()
		} // class SpareTableColumnModelListener


   //==================================
   // Mouse Listener
   //==================================

   static class MouseTableListener extends MouseAdapter
      {
      private final SpareTable table;

      MouseTableListener (SpareTable table)
         {
         this.table = table;
         }

      public void mouseClicked (MouseEvent event)
         {
         }

      public void mousePressed (MouseEvent event)
         {
         }

      public void mouseReleased (MouseEvent event)
         {
         SpareDescriptor spareDescriptor;

         // Acts only when the modifiers are exactly the right-button mask, so right-clicking with
         // Shift or Ctrl is ignored.
         if (event.getModifiers () != event.BUTTON3_MASK) return;

         int mouseSelectedRow = table.spareTable.rowAtPoint (new Point (event.getX (),event.getY ()));

         // rowAtPoint returns -1 when the point is below the last row
         if (mouseSelectedRow >= 0 && mouseSelectedRow < table.spareTable.getRowCount ())
            {
            // Adds to the existing selection rather than replacing it.
            table.spareTable.addRowSelectionInterval (mouseSelectedRow, mouseSelectedRow);
            spareDescriptor = (SpareDescriptor) table.spareList.get (mouseSelectedRow);
            }
         else
            {
            return;
            }
         } // mouseReleased ()

      } // class MouseTableListener

	protected class SpareDatabaseUpdateListener implements Runnable
		{
		boolean active = true;
		
		public SpareDatabaseUpdateListener ()
			{
			}
		
		/**
		 * Rebuilds the list and keeps the current selection by matching rows on all five fields.
		 * Rows that no longer exist lose their selection.
		 */
		public void run ()
			{
			if (!active) return;

			ArrayList newSpareList;

			newSpareList = getSpareList ();

			// If selected rows are displayed, then get new row numbers
			//--------------------------------------------------------
			if (spareTable.getSelectedRow() == -1)
            {
			   spareList = newSpareList;
			   spareTableModel.updateDisplay();
            }
         else // There are selected rows: Cache the target entries before updating the table
            {
				int selectedRows[] = spareTable.getSelectedRows ();

				// For each selected row of the table.
				// Loop through the new spare list. Match each spare.
				// Place the new row number in the position for the selected row.
				SpareDescriptor spareDescriptor;
				SpareDescriptor newSpareDescriptor;

				for (int rowIndex = 0; rowIndex < selectedRows.length; rowIndex++)
					{
					// Indexes come from the old list, so they must be read before spareList is
					// replaced.
					spareDescriptor = (SpareDescriptor) spareList.get (selectedRows[rowIndex]);
					boolean found = false;

					for (int newRowIndex = 0; newRowIndex < newSpareList.size (); newRowIndex++)
						{
						newSpareDescriptor = (SpareDescriptor) newSpareList.get (newRowIndex);
						
						if (newSpareDescriptor.device.equals (spareDescriptor.device) &&
							newSpareDescriptor.type.equals (spareDescriptor.type) &&
							newSpareDescriptor.raidGroup.equals (spareDescriptor.raidGroup) &&
							newSpareDescriptor.startingPlbn.equals (spareDescriptor.startingPlbn) &&
							newSpareDescriptor.capacity.equals (spareDescriptor.capacity))
							{
							found = true;
							selectedRows[rowIndex] = newRowIndex;
							break;
							}
						} // for newRowIndex...

					if (!found)
						{
						selectedRows[rowIndex] = -1;
						}
					} // For each selected row ...

				spareList = newSpareList;
				
				// Selection is cleared before the model refires, then restored using the new
				// indexes.
				spareTable.clearSelection();
				
				spareTableModel.updateDisplay();
				
				for (int selectionIndex = 0; selectionIndex < selectedRows.length; ++ selectionIndex )
					{
					int row = selectedRows[selectionIndex];
					if (row != -1) spareTable.addRowSelectionInterval (row, row);
					}
				} // else there were previously selected rows to adjust
			} // public void run ()

      /**
       * Stops future run() calls. It does not unregister the listener.
       */
      public void terminate ()
         {
         active = false;
         }
      } // protected class SpareDatabaseUpdateListener implements Runnable

   }
