import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumnModel;

/**
 * Swing panel that lists the members of the qualifying RAID groups in a sortable KTable and keeps
 * that list in step with the RAID group database.
 */
public class ExtendedMemberTable extends JPanel implements SortInterface, GlobalConstants
{
	DatabaseManager databaseManager;
	Object[] defaultColumns;
	String extendedMemberStatus;
	ArrayList memberList;
	KTable memberTable;
	ExtendedMemberTableModel memberTableModel;
	String metadataFormat;
	boolean onlyRedundant;
	RaidGroupDatabaseUpdateListener raidGroupDatabaseUpdateListener;
	String[] raidGroupStatuses;
	JScrollPane scrollPane;
	SortDescriptor[] sortDescriptors;

	/**
	 * Members are listed when their group has one of the given statuses (and redundancy and
	 * format when asked) and the member itself has the given status.
	 */
	public ExtendedMemberTable(DatabaseManager databaseManager, Preferences preferences, String extendedMemberFields, String[] raidGroupStatuses, String extendedMemberStatus, String[] sortDefaultFields, boolean onlyRedundant, int rowCount, String metadataFormat)
	{
		this.databaseManager = databaseManager;
		this.raidGroupStatuses = raidGroupStatuses;
		this.extendedMemberStatus = extendedMemberStatus;
		this.onlyRedundant = onlyRedundant;
		this.metadataFormat = metadataFormat;

		// Unknown column and sort field names are dropped.
		String[] fieldNames = ExtendedMemberDescriptor.fieldNames;
		// Names are split on commas and trimmed. Columns follow the order of this string, and a
		// repeated name is added twice.
		String[] columnNames = extendedMemberFields.split(",");
		ArrayList fieldList = new ArrayList();
		for (int column = 0; column < columnNames.length; column++)
		{
			for (int index = 0; index < fieldNames.length; index++)
			{
				if (fieldNames[index].equals(columnNames[column].trim()))
				{
					fieldList.add(fieldNames[index]);
				}
			}
		}
		defaultColumns = fieldList.toArray();

		// One slot per requested sort field. A name that matches no field is not trimmed and
		// leaves its slot null, which compare treats as a tie.
		sortDescriptors = new SortDescriptor[sortDefaultFields.length];
		for (int sorter = 0; sorter < sortDefaultFields.length; sorter++)
		{
			for (int index = 0; index < fieldNames.length; index++)
			{
				if (fieldNames[index].equals(sortDefaultFields[sorter]))
				{
					// Every default sort key starts in direction 1.
					sortDescriptors[sorter] = new SortDescriptor(index, 1);
				}
			}
		}

		buildTable(rowCount);

		raidGroupDatabaseUpdateListener = new RaidGroupDatabaseUpdateListener();
		databaseManager.raidGroupDatabase.addUpdateListener(raidGroupDatabaseUpdateListener);
	}

	/**
	 * Builds the model, table and scroll pane, and hooks header clicks to re-sort as in
	 * SegmentTable: the clicked column becomes the primary key, or flips if it already is.
	 */
	private void buildTable(int rowCount)
	{
		memberList = getExtendedMemberList();
		memberTableModel = new ExtendedMemberTableModel(this);
		memberTable = new KTable(memberTableModel, rowCount);

		memberTable.getTableHeader().addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				TableColumnModel columnModel = memberTable.getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());

				// Only left clicks on a column re-sort.
				if (e.getButton() != MouseEvent.BUTTON1 || viewColumn == -1)
				{
					return;
				}

				// Converts the view column to the model column, so the sort stays correct after
				// columns are dragged into a new order.
				int column = columnModel.getColumn(viewColumn).getModelIndex();
				SortDescriptor[] newSortDescriptors = new SortDescriptor[sortDescriptors.length];

				// Clicking the current primary column flips its direction between 1 and 0 and
				// leaves the other keys unchanged.
				if (sortDescriptors[0] != null && sortDescriptors[0].field == column)
				{
					System.arraycopy(sortDescriptors, 0, newSortDescriptors, 0, sortDescriptors.length);
					newSortDescriptors[0] = new SortDescriptor(column, (sortDescriptors[0].direction == 1) ? 0 : 1);
				}
				else
				{
					// Otherwise the existing keys move down one place and the last one is dropped,
					// so the number of keys stays the same.
					System.arraycopy(sortDescriptors, 0, newSortDescriptors, 1, sortDescriptors.length - 1);
					newSortDescriptors[0] = new SortDescriptor(column, 1);
				}

				setSortDescriptors(newSortDescriptors);
			}
		});

		scrollPane = new JScrollPane(memberTable);
		// The viewport is given the table's background, so the empty area below the rows looks the
		// same as the table.
		scrollPane.getViewport().setBackground(memberTable.getBackground());
	}

	public void dispose()
	{
		// The owner must call this method. Otherwise the database keeps the listener and the table
		// with it.
		databaseManager.raidGroupDatabase.removeUpdateListener(raidGroupDatabaseUpdateListener);
	}

	/**
	 * Collects the qualifying members from the database, inserting each in sort order. The first
	 * sort descriptor that does not tie decides.
	 */
	private synchronized ArrayList getExtendedMemberList()
	{
		// Group status, redundancy and format are filtered by the database. Only the member status
		// is filtered here.
		ArrayList raidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList(raidGroupStatuses, onlyRedundant, metadataFormat);
		ArrayList sortedList = new ArrayList();

		for (int raidGroup = 0; raidGroup < raidGroupList.size(); raidGroup++)
		{
			ArrayList memberArray = ((RaidGroupDescriptor) raidGroupList.get(raidGroup)).memberArray;

			for (int member = 0; member < memberArray.size(); member++)
			{
				ExtendedMemberDescriptor source = (ExtendedMemberDescriptor) memberArray.get(member);

				if (!source.status.equals(extendedMemberStatus))
				{
					continue;
				}

				int destIndex;

				// This is an insertion sort. The walk stops at the first entry the new member
				// sorts before. A member that ties with every entry goes after them, so equal
				// members keep the database order.
				for (destIndex = 0; destIndex < sortedList.size(); destIndex++)
				{
					ExtendedMemberDescriptor dest = (ExtendedMemberDescriptor) sortedList.get(destIndex);
					int result = 0;

					for (int sorter = 0; sorter < sortDescriptors.length && result == 0; sorter++)
					{
						result = source.compare(dest, sortDescriptors[sorter]);
					}

					if (result >= 1)
					{
						break;
					}
				}

				// When the walk finds no earlier place, destIndex equals the list size and the
				// member is appended.
				sortedList.add(destIndex, source);
			}
		}

		return sortedList;
	}

	public JScrollPane getScrollPane()
	{
		return scrollPane;
	}

	public ArrayList getSelectedExtendedMembers()
	{
		ArrayList selectedList = new ArrayList();
		int[] selectedRows = memberTable.getSelectedRows();

		for (int count = 0; count < selectedRows.length; count++)
		{
			// Selected row indexes are used directly as indexes into memberList.
			selectedList.add(memberList.get(selectedRows[count]));
		}

		return selectedList;
	}

	public void setSelectionMode(int selectionMode)
	{
		memberTable.setSelectionMode(selectionMode);
	}

	public synchronized void setSortDescriptors(SortDescriptor[] newSortDescriptors)
	{
		sortDescriptors = newSortDescriptors;
		// Re-sorts by rebuilding the whole list through the listener, which also clears the
		// selection.
		raidGroupDatabaseUpdateListener.run();
	}

	static class ExtendedMemberTableModel extends KTableModel
	{
		private final ExtendedMemberTable owner;

		public ExtendedMemberTableModel(ExtendedMemberTable owner)
		{
			this.owner = owner;
			setColumns(ExtendedMemberDescriptor.fieldNames, ExtendedMemberDescriptor.maxFieldText);
		}

		public Object[] getDefaultColumns()
		{
			return owner.defaultColumns;
		}

		public int getRowCount()
		{
			return owner.memberList.size();
		}

		/**
		 * Rows past the end of the list and "N/A" values render blank. Every cell gets a leading
		 * space as padding.
		 */
		public Object getValueAt(int row, int column)
		{
			String value = "";

			// Rows past the end of the list render as a single space.
			if (row < owner.memberList.size())
			{
				value = ((ExtendedMemberDescriptor) owner.memberList.get(row)).getFieldValue(column);
			}

			// "N/A" is matched in any letter case.
			return " " + (value.equalsIgnoreCase("N/A") ? "" : value);
		}

		public void updateDisplay()
		{
			if (owner.memberList.size() > 0)
			{
				// The whole list is announced as inserted. An empty list is announced as deletion
				// of row 0.
				fireTableRowsInserted(0, owner.memberList.size() - 1);
			}
			else
			{
				fireTableRowsDeleted(0, 0);
			}
		}
	}

	/**
	 * Reloads the list from the database. The selection is cleared first, so no selected row can
	 * point into the old list.
	 */
	class RaidGroupDatabaseUpdateListener implements Runnable
	{
		public void run()
		{
			memberTable.clearSelection();
			memberList = getExtendedMemberList();
			memberTableModel.updateDisplay();
		}
	}
}
