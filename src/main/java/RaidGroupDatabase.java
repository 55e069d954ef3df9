import java.io.FileOutputStream;
import java.util.ArrayList;

/** Builds a database of RaidGroupDescriptors for the selected controller.
The list of RaidGroupsDescriptors is cloned to eliminate the chance of the
GUI taking active object lock while GUI elements are being built.  This
works as long as all of the descriptors are value only objects, and no
object is redirected by this object.
*/
public class RaidGroupDatabase extends AbstractDatabase
{	private RaidGroupDescriptor[] raidGroupArray;
	final String[] raidGroupDefaultLabels = {"A", "B", "C", "D", "E", "F",
							"G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
							"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	
//************************************************************************************
	RaidGroupDatabase(DatabaseManager databaseManager)
	{	super(databaseManager, "RaidGroup");
		// This is a placeholder array; initialize replaces it with one sized to the selected
		// controller and fills every slot.
		this.raidGroupArray = new RaidGroupDescriptor[128];
	}

//************************************************************************************
	public String generateRaidGroupLabel(String[] raidGroupStatuses, int raidGroupNumber)
	{	String raidGroupLabel = (raidGroupNumber < raidGroupDefaultLabels.length) ?
				"Volume " + raidGroupDefaultLabels[raidGroupNumber] : null;
		
		// The label derived from the group number is used when it is free. Otherwise, or when the
		// number is past the last letter, the letters are scanned from "A" for the first label that
		// no "New"-format group with one of the given statuses already carries.
		if (raidGroupLabel == null || raidGroupLabelExists(raidGroupStatuses, raidGroupLabel))
		{	for (raidGroupNumber = 0; ; raidGroupNumber++)
			{	if (raidGroupNumber >= raidGroupDefaultLabels.length)
					return("");
				
				// If all 26 letters are taken, the method returns an empty string instead of a
				// label.
				raidGroupLabel = "Volume " + raidGroupDefaultLabels[raidGroupNumber];
				if (!raidGroupLabelExists(raidGroupStatuses, raidGroupLabel))
					break;
			}
		}
		
		return(raidGroupLabel);
	}

//************************************************************************************
	public String generateRaidGroupLabel(String[] raidGroupStatuses, String[] raidGroupNumbers)
	{	return(this.generateRaidGroupLabel(raidGroupStatuses, Integer.parseInt(raidGroupNumbers[0])));
	}

//************************************************************************************
/** Get a cloned copy of a RaidGroupDescriptor for a RAID Group.
@param raidGroup The group number of the RAID Group in format 0.
@return A RaidGroupDescriptor object.
*/
	public RaidGroupDescriptor get(int raidGroup)
	{
		// A clone is returned so that callers and the GUI never hold the stored descriptor. Every
		// slot is filled by initialize, so any index within the array returns a value; an index
		// outside it throws.
		return((RaidGroupDescriptor) this.raidGroupArray[raidGroup].clone());
	}

//************************************************************************************
/** Get a list of legacy RAID Groups that are available for configuring.  The
lists are computed by removing the number of allowable legacy RAID Groups from the
total list of available ones.  If there are fewer legacy RAID Groups available than
can be configured from the list of available RAID Groups, then the list of RAID Groups
configured are truncated at the length of the available legacy RAID Groups.
@return A string array containing the available RAID Group numbers.
*/
	public synchronized String[] getAvailableLegacyRaidGroupNumbers()
	{	int availableRaidGroupCount = 0;
		// The allowance is the smaller of 4 and the controller's maximum physical path count.
		int maxLegacyRaidGroupCount = getMaxLegacyRaidGroups();
		
// Every used legacy group uses up one slot of the legacy allowance. The scan stops once the
// allowance reaches 0, so it never goes negative. Example: with an allowance of 4 and 3 used "Old"
// groups, 1 slot is left.
searchUsed:
		{	for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
			{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
				
				if ((raidGroupDescriptor.status.equals("Online")) ||
						(raidGroupDescriptor.status.equals("Reduced")) ||
						(raidGroupDescriptor.status.equals("Offline")))
				{	if (raidGroupDescriptor.metadataFormat.equals("Old"))
					{	maxLegacyRaidGroupCount--;
						if (maxLegacyRaidGroupCount == 0)
							break searchUsed;
					}
				}
			}
		}
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
			
			if (raidGroupDescriptor.status.equals("Unused"))
				availableRaidGroupCount++;
		}
		
		// The result length is the smaller of the remaining allowance and the number of "Unused"
		// slots. Example: 1 slot remaining with 10 unused groups gives one entry; 4 remaining with
		// 2 unused gives two.
		if (availableRaidGroupCount < maxLegacyRaidGroupCount)
			maxLegacyRaidGroupCount = availableRaidGroupCount;
		
		String[] availableRaidGroupNumbers = new String[maxLegacyRaidGroupCount];
		availableRaidGroupCount = 0;
		
		// A zero allowance gives an empty array rather than null.
		if (availableRaidGroupNumbers.length > 0)
		{
// Numbers are taken in ascending slot order, and the loop stops as soon as the array is full.
searchUnused:
			{	for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
				{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];

					if (raidGroupDescriptor.status.equals("Unused"))
					{	availableRaidGroupNumbers[availableRaidGroupCount++] = Integer.toString(raidGroup);
						if (availableRaidGroupCount >= maxLegacyRaidGroupCount)
							break searchUnused;
					}
				}
			}
		}
		
		return(availableRaidGroupNumbers);
	}

//************************************************************************************
/** Get a list of RAID Groups that are available for configuring.  The lists
are computed by removing the number of allowable RAID Groups from the total
list of available ones.  If there are fewer RAID Groups available than can
be configured from the list of available RAID Groups, then the list of RAID
Groups configured are truncated at the length of the available RAID Groups.
@return A string array containing the available RAID Group numbers.
*/
	public synchronized String[] getAvailableRaidGroupNumbers()
	{	int availableRaidGroupCount = 0;
		int maxRaidGroupCount = this.databaseManager.maximumRaidGroups;
		
// Same budget rule as the legacy version, but every used group counts against the controller
// maximum, whatever its metadata format.
searchUsed:
		{	for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
			{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
				
				if ((raidGroupDescriptor.status.equals("Online")) ||
						(raidGroupDescriptor.status.equals("Reduced")) ||
						(raidGroupDescriptor.status.equals("Offline")))
				{	maxRaidGroupCount--;
					if (maxRaidGroupCount == 0)
						break searchUsed;
				}	
			}
		}
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
			
			if (raidGroupDescriptor.status.equals("Unused"))
				availableRaidGroupCount++;
		}
		
		// The result is capped by the number of "Unused" slots, so the fill loop below can never
		// overrun the array.
		if (availableRaidGroupCount < maxRaidGroupCount)
			maxRaidGroupCount = availableRaidGroupCount;
		
		String[] availableRaidGroupNumbers = new String[maxRaidGroupCount];
		availableRaidGroupCount = 0;
		
		if (availableRaidGroupNumbers.length > 0)
		{
searchUnused:
			{	for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
				{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];

					if (raidGroupDescriptor.status.equals("Unused"))
					{	availableRaidGroupNumbers[availableRaidGroupCount++] = Integer.toString(raidGroup);
						if (availableRaidGroupCount >= maxRaidGroupCount)
							break searchUnused;
					}
				}
			}
		}
		
		return(availableRaidGroupNumbers);
	}

//************************************************************************************
/** Get a list of incomplete RAID Groups.
@param metadataFormat The metadata format of the RAID Groups to be returned.
@param onlyRedundant Indicates that the RAID Group must have redundancy.
@return An ArrayList of RaidGroupDescriptors of matching RAID Groups.
*/
	public synchronized ArrayList getIncompleteRaidGroupList(String metadataFormat, boolean onlyRedundant)
	{	return(this.getValidationStateRaidGroupList(metadataFormat, onlyRedundant, "Incomplete"));
	}

//************************************************************************************
/** Get a count of all legacy RAID Groups.
@return The count of legacy RAID Groups.
*/
	public synchronized int getLegacyRaidGroupCount()
	{	int legacyRaidGroupCount = 0;
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
			
			if ((raidGroupDescriptor.status.equals("Online")) ||
					(raidGroupDescriptor.status.equals("Reduced")) ||
					(raidGroupDescriptor.status.equals("Offline")))
			{	if (raidGroupDescriptor.metadataFormat.equals("Old"))
					legacyRaidGroupCount++;
			}
		}
		
		return(legacyRaidGroupCount);
	}

//************************************************************************************
/** Get a maximum count of allowable legacy RAID Groups per controller based on
the number of allowable legacy LUNs and the number of paths to a controller.
@return The maximum legacy RAID Groups that are allowed.
*/
	public synchronized int getMaxLegacyRaidGroups()
	{	return(Utility.minInt(4,
				this.databaseManager.controllerDatabase.getMaxPhysicalPathCount()));
	}

//************************************************************************************
	public synchronized ArrayList getMinimumRaidGroupList(String metadataFormat)
	{	return(this.getValidationStateRaidGroupList(metadataFormat, true, "Minimum"));
	}

//************************************************************************************
/** Get a count of RAID Groups that have multiple members.
@return The count of multiple member RAID Groups.
*/
	public synchronized int getMultiMemRaidGroupCount()
	{	int raidGroupCount = 0;
		
		// Only Online, Reduced and Offline groups are counted.
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
			
			if ((raidGroupDescriptor.status.equals("Online")) ||
					(raidGroupDescriptor.status.equals("Reduced")) ||
					(raidGroupDescriptor.status.equals("Offline")))
			{	if (raidGroupDescriptor.memberArray.size() > 1)
					raidGroupCount++;
			}
		}
		
		return(raidGroupCount);
	}

//************************************************************************************
	public synchronized int getNextAvailableRaidGroup()
	{	for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
			// Returns the lowest "Unused" slot, or -1 when every slot is in use.
			if (raidGroupDescriptor.status.equals("Unused"))
				return(raidGroup);
		}
		
		return(-1);
	}

//************************************************************************************
/** Get a count of the used RAID Groups that have one of the given configurations.
@param configurations The RAID Group configurations to be counted.
@return The number of RAID Groups that match the specified criteria.
*/

	public synchronized int getRaidGroupCount(String[] configurations)
	{	ArrayList requestedRaidGroupList = new ArrayList();
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
				
			// Unused groups never match any configuration. The break counts a group only once,
			// even if its configuration appears more than once in the array.
			for (int count = 0; count < configurations.length; count++)
			{	if (raidGroupDescriptor.status.equals("Unused"))
					continue;
				
				if (configurations[count].equals(raidGroupDescriptor.configuration))
				{	requestedRaidGroupList.add(raidGroupDescriptor.clone());
					break;
				}
			}
		}
		
		return(requestedRaidGroupList.size());
	}

//************************************************************************************
/** Get a list of RAID Groups that match the state, redundancy, and metadata
format criteria.
@param statuses The RAID Group statuses of the RAID Groups to be returned.
@param onlyRedundant Indicates that the RAID Group must have redundancy.
@param metadataFormat The metadata format of the RAID Groups to be returned.
@return An ArrayList of RaidGroupDescriptors of matching RAID Groups.
*/
	public synchronized ArrayList getRaidGroupList(String[] statuses, boolean onlyRedundant,
			String metadataFormat)
	{	ArrayList requestedRaidGroupList = new ArrayList();
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
				
			// There is no break here, so a status repeated in the array adds the same group once
			// for each repetition.
			for (int count = 0; count < statuses.length; count++)
			{	if (statuses[count].equals(raidGroupDescriptor.status))
				{	if ((!onlyRedundant) ||
							(raidGroupDescriptor.configuration.equals("Mirrored")) ||
							(raidGroupDescriptor.configuration.equals("Mirrored Striped")) ||
							(raidGroupDescriptor.configuration.equals("Parity RAID")))
					{	if (raidGroupDescriptor.metadataFormat.equals(metadataFormat))
							requestedRaidGroupList.add(raidGroupDescriptor.clone());
					}
				}
			}
		}
		
		return(requestedRaidGroupList);
	}

//************************************************************************************
/** Get a list of RAID Groups that match the state and redundancy
format criteria.
@param statuses The RAID Group statuses of the RAID Groups to be returned.
@param onlyRedundant Indicates that the RAID Group must have redundancy.
@return An ArrayList of RaidGroupDescriptors of matching RAID Groups.
*/
	public synchronized ArrayList getRaidGroupList(String[] statuses, boolean onlyRedundant)
	{	ArrayList requestedRaidGroupList = new ArrayList();
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
				
			for (int count = 0; count < statuses.length; count++)
			{	if (statuses[count].equals(raidGroupDescriptor.status))
				{	if ((!onlyRedundant) ||
							(raidGroupDescriptor.configuration.equals("Mirrored")) ||
							(raidGroupDescriptor.configuration.equals("Mirrored Striped")) ||
							(raidGroupDescriptor.configuration.equals("Parity RAID")))
						requestedRaidGroupList.add(raidGroupDescriptor.clone());
				}
			}
		}
		
		return(requestedRaidGroupList);
	}

//************************************************************************************
/** Get a list of RAID Groups that match any of the given states.
@param statuses The RAID Group statuses of the RAID Groups to be returned.
@return An ArrayList of RaidGroupDescriptors of matching RAID Groups.
*/
	public synchronized ArrayList getRaidGroupList(String statuses[])
	{	ArrayList requestedRaidGroupList = new ArrayList();
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
			
			// The break adds each group at most once, even if several of the given statuses match
			// it.
			for (int count = 0; count < statuses.length; count++)
			{	if (statuses[count].equals(raidGroupDescriptor.status))
				{	requestedRaidGroupList.add(raidGroupDescriptor.clone());
					break;
				}
			}
		}
		
		return(requestedRaidGroupList);
	}

//************************************************************************************
/** Get a list of RAID Groups that match the state criteria.
@param raidGroupStatus The RAID Group state of the RAID Groups to be returned.
@return An ArrayList of RaidGroupDescriptors of matching RAID Groups.
*/
	public synchronized ArrayList getRaidGroupList(String raidGroupStatus)
	{	ArrayList requestedRaidGroupList = new ArrayList();
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
			
			if (raidGroupDescriptor.status.equals(raidGroupStatus))
				requestedRaidGroupList.add(raidGroupDescriptor.clone());
		}
		
		return(requestedRaidGroupList);
	}

//************************************************************************************
/** Get a list of the used RAID Groups that match the redundancy criteria.
@param onlyRedundant Indicates that the RAID Group must have redundancy.
@return An ArrayList of RaidGroupDescriptors of matching RAID Groups.
*/
	public synchronized ArrayList getRaidGroupList(boolean onlyRedundant)
	{	ArrayList requestedRaidGroupList = new ArrayList();
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
				
			// "Used" here means any status other than "Unused". The status-based counters
			// elsewhere use only Online, Reduced and Offline.
			if (!raidGroupDescriptor.status.equals("Unused"))
			{	if ((!onlyRedundant) ||
						(raidGroupDescriptor.configuration.equals("Mirrored")) ||
						(raidGroupDescriptor.configuration.equals("Mirrored Striped")) ||
						(raidGroupDescriptor.configuration.equals("Parity RAID")))
					requestedRaidGroupList.add(raidGroupDescriptor.clone());
			}
		}
		
		return(requestedRaidGroupList);
	}

//************************************************************************************
/** Get a list of the used RAID Groups that match the redundancy and metadata
format criteria.
@param onlyRedundant Indicates that the RAID Group must have redundancy.
@param metadataFormat The metadata format of the RAID Groups to be returned.
@return An ArrayList of RaidGroupDescriptors of matching RAID Groups.
*/
	public synchronized ArrayList getRaidGroupList(boolean onlyRedundant, String metadataFormat)
	{	ArrayList requestedRaidGroupList = new ArrayList();
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
				
			if (!raidGroupDescriptor.status.equals("Unused"))
			{	if ((!onlyRedundant) ||
						(raidGroupDescriptor.configuration.equals("Mirrored")) ||
						(raidGroupDescriptor.configuration.equals("Mirrored Striped")) ||
						(raidGroupDescriptor.configuration.equals("Parity RAID")))
				{	if (raidGroupDescriptor.metadataFormat.equals(metadataFormat))
						requestedRaidGroupList.add(raidGroupDescriptor.clone());
				}
			}
		}
		
		return(requestedRaidGroupList);
	}

//************************************************************************************
/** Get the available capacity of a member of this RAID Group.  This value
represents the total capacity of all RAID Group Members divided by the
Stripe Width of the RAID Group.  Note that the value is rounded up to the
next chunk boundary (chunk size as set in the RAID Group Descriptor).
@param raidGroupIndex The index of the RAID Group.
@return The available capacity of a member of this RAID Group.
*/
	public int getRaidGroupMemberCapacity(int raidGroupIndex)
	{	RaidGroupDescriptor raidGroup = this.get(raidGroupIndex);
		// Read from a clone, so nothing in this calculation touches the stored descriptor. Unlike
		// the other getters, this method is not synchronized.
		int chunkSizeInt = raidGroup.chunkSizeInt;
		// memberCount is held as text, so a value that is not a number throws
		// NumberFormatException here.
		int stripeWidth = Integer.parseInt(raidGroup.memberCount);
		
		// Only data-bearing members count toward the width. Parity gives up one member, a mirror
		// counts as one, mirrored striped pairs count as one each, and contiguous counts as one.
		// Striped, concatenated and any other configuration keep the full member count.
		if (raidGroup.configuration.equals("Parity RAID"))
			stripeWidth--;
		else if (raidGroup.configuration.equals("Mirrored"))
			stripeWidth = 1;
		else if (raidGroup.configuration.equals("Mirrored Striped"))
			stripeWidth >>= 1;
		else if (raidGroup.configuration.equals("Striped"))
		{}
		else if (raidGroup.configuration.equals("Contiguous"))
			stripeWidth = 1;
		else if (raidGroup.configuration.equals("Concatenated"))
		{}
		
		// A one-member "Parity RAID" group or a one-member "Mirrored Striped" group reduces the
		// width to 0. Bumping it to 1 keeps the division below from throwing an
		// ArithmeticException.
		if (stripeWidth == 0)
			stripeWidth++;
		
		// Worked example: 1000 blocks, "Parity RAID" with 3 members gives a stripe width of 2, so
		// 500 blocks per member. With a chunk size of 128, 500 & 127 = 116, so the value becomes
		// (500 + 128) & ~127 = 512. This mask arithmetic only rounds correctly when chunkSizeInt
		// is a power of two.
		int capacityPerMember = (int) (raidGroup.capacityInBlocks / stripeWidth);
		// A value that already lies on a chunk boundary is left unchanged. Any other value is
		// rounded up to the next multiple of the chunk size.
		if ((capacityPerMember & (chunkSizeInt - 1)) != 0)
			capacityPerMember = (capacityPerMember + chunkSizeInt) & ~(chunkSizeInt - 1);
		
		return(capacityPerMember);
	}

//************************************************************************************
/** Get a count of RAID Groups that have a single members.
@return The count of single member RAID Groups.
*/
	public synchronized int getSingleMemRaidGroupCount()
	{	int raidGroupCount = 0;
		
		// Groups with an empty member array are counted by neither this method nor the
		// multi-member count.
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
			
			if ((raidGroupDescriptor.status.equals("Online")) ||
					(raidGroupDescriptor.status.equals("Reduced")) ||
					(raidGroupDescriptor.status.equals("Offline")))
			{	if (raidGroupDescriptor.memberArray.size() == 1)
					raidGroupCount++;
			}
		}
		
		return(raidGroupCount);
	}

//************************************************************************************
/** Get a list of RAID Group numbers that are used.  A RAID Group that
is used is one that is Online, Reduced, or Offline.
@param metadataFormats The metadata formats of the RAID Groups to be returned (Old/New/All).
@param onlyRedundant Indicates that only a RAID Group that has redundancy is returned
in the list.
@return A string array containing used RAID Group numbers.
*/
	public synchronized String[] getUsedRaidGroupNumbers(String[] metadataFormats,
			boolean onlyRedundant)
	{	int usedRaidGroupCount = 0;
		
		// The first pass counts matches to size the array, and the second pass fills it using the
		// same tests. The two filters must stay identical, or the fill overruns the array or
		// leaves null entries.
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
			
			for (int formatCount = 0; formatCount < metadataFormats.length; formatCount++)
			{	if (metadataFormats[formatCount].equals(raidGroupDescriptor.metadataFormat) ||
							metadataFormats[formatCount].equals("All"))
				{	if ((raidGroupDescriptor.status.equals("Online")) ||
							(raidGroupDescriptor.status.equals("Reduced")) ||
							(raidGroupDescriptor.status.equals("Offline")))
					{	if ((!onlyRedundant) ||
								(raidGroupDescriptor.configuration.equals("Mirrored")) ||
								(raidGroupDescriptor.configuration.equals("Mirrored Striped")) ||
								(raidGroupDescriptor.configuration.equals("Parity RAID")))
							usedRaidGroupCount++;
					}
				}
			}
		}
		
		String[] usedRaidGroupNumbers = new String[usedRaidGroupCount];
		usedRaidGroupCount = 0;
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
			
			for (int formatCount = 0; formatCount < metadataFormats.length; formatCount++)
			{	if (metadataFormats[formatCount].equals(raidGroupDescriptor.metadataFormat) ||
							metadataFormats[formatCount].equals("All"))
				{	if ((raidGroupDescriptor.status.equals("Online")) ||
							(raidGroupDescriptor.status.equals("Reduced")) ||
							(raidGroupDescriptor.status.equals("Offline")))
					{	if ((!onlyRedundant) ||
								(raidGroupDescriptor.configuration.equals("Mirrored")) ||
								(raidGroupDescriptor.configuration.equals("Mirrored Striped")) ||
								(raidGroupDescriptor.configuration.equals("Parity RAID")))
							usedRaidGroupNumbers[usedRaidGroupCount++] = Integer.toString(raidGroup);
					}
				}
			}
		}
		
		return(usedRaidGroupNumbers);
	}

//************************************************************************************
/** Get a list of RAID Groups that match the metadata format, redundancy
and validation state criteria.
@param metadataFormat The metadata format of the RAID Groups to be returned.
@param onlyRedundant Indicates that the RAID Group must have redundancy.
@param validationState The RAID Group validation state of the RAID Groups to be returned.
@return An ArrayList of RaidGroupDescriptors of matching RAID Groups.
*/
	public synchronized ArrayList getValidationStateRaidGroupList(String metadataFormat,
			boolean onlyRedundant, String validationState)
	{	ArrayList requestedRaidGroupList = new ArrayList();
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor = this.raidGroupArray[raidGroup];
			
			// Only "Offline" groups are considered, so incomplete and minimum lists never contain
			// online or reduced groups.
			if (raidGroupDescriptor.metadataFormat.equals(metadataFormat))
			{	if (raidGroupDescriptor.status.equals("Offline"))
				{	if ((!onlyRedundant) ||
							(raidGroupDescriptor.configuration.equals("Mirrored")) ||
							(raidGroupDescriptor.configuration.equals("Mirrored Striped")) ||
							(raidGroupDescriptor.configuration.equals("Parity RAID")))
					{	if (raidGroupDescriptor.validateState.equals(validationState))
							requestedRaidGroupList.add(raidGroupDescriptor.clone());
					}
				}
			}
		}
		
		return(requestedRaidGroupList);
	}

//************************************************************************************
	public synchronized boolean incompleteRaidGroupExists(String metadataFormat, boolean onlyRedundant)
	{	ArrayList raidGroupList = this.getIncompleteRaidGroupList(metadataFormat, onlyRedundant);
		return(raidGroupList.size() > 0);
	}

//************************************************************************************
/** Build the RaidGroup descriptor list.
*/
	public synchronized void initialize()
	{	super.initialize();
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
			this.raidGroupArray[raidGroup] = null;
		// The array is resized to the selected controller's maximum, and every slot then gets a
		// default descriptor. The lookups in this class dereference every slot without a null
		// check, so no slot may be left empty.
		this.raidGroupArray = new RaidGroupDescriptor[this.databaseManager.getSelectedController().maxRaidGroups];
		
		for (int raidGroup = 0; raidGroup < this.raidGroupArray.length; raidGroup++)
			this.raidGroupArray[raidGroup] = new RaidGroupDescriptor(raidGroup);
		
		// This starts the fetch chain. Each "RaidGroupInfo" reply asks for the next group until a
		// "None Found" fault ends initialization.
		getFirst();
	}

//************************************************************************************
	public synchronized boolean legacyRaidGroupExists()
	{	ArrayList raidGroupList = getRaidGroupList(false);
		// The list is made of clones, so reading it needs no further locking.
		for (int raidGroupIndex = 0; raidGroupIndex < raidGroupList.size(); raidGroupIndex++)
		{	RaidGroupDescriptor raidGroup = (RaidGroupDescriptor) raidGroupList.get(raidGroupIndex);
			if (raidGroup.metadataFormat.equals("Old"))
				return(true);
		}
		
		return(false);
	}

//************************************************************************************
/** Determines if the legacy RAID Group maximum has been reached for the system.
@return true if no further legacy RAID Group is available.
*/
	public boolean legacyRaidGroupMaxReached()
	{	int legacyRaidGroupCount = getLegacyRaidGroupCount();
		int maxLegacyRaidGroupCount = getMaxLegacyRaidGroups();
		
		// The allowance comes from getMaxLegacyRaidGroups. Once the count of used "Old" groups
		// reaches that allowance, the maximum is reached.
		return(legacyRaidGroupCount >= maxLegacyRaidGroupCount);
	}

//************************************************************************************
	public synchronized boolean legacyReducedRaidGroupExists()
	{	ArrayList raidGroupList = getRaidGroupList(false);
		for (int raidGroupIndex = 0; raidGroupIndex < raidGroupList.size(); raidGroupIndex++)
		{	RaidGroupDescriptor raidGroup = (RaidGroupDescriptor) raidGroupList.get(raidGroupIndex);
			if (raidGroup.metadataFormat.equals("Old"))
			{	if (raidGroup.status.equals("Reduced"))
					return(true);
			}
		}
		
		return(false);
	}

//************************************************************************************
	public synchronized boolean minimumRaidGroupExists(String metadataFormat)
	{	ArrayList raidGroupList = this.getMinimumRaidGroupList(metadataFormat);
		return(raidGroupList.size() > 0);
	}

//************************************************************************************
	public synchronized boolean newRaidGroupExists()
	{	ArrayList raidGroupList = getRaidGroupList(false);
		for (int raidGroupIndex = 0; raidGroupIndex < raidGroupList.size(); raidGroupIndex++)
		{	RaidGroupDescriptor raidGroup = (RaidGroupDescriptor) raidGroupList.get(raidGroupIndex);
			if (raidGroup.metadataFormat.equals("New"))
				return(true);
		}
		
		return(false);
	}

//************************************************************************************
	public synchronized boolean newReducedRaidGroupExists()
	{	ArrayList raidGroupList = getRaidGroupList(false);
		for (int raidGroupIndex = 0; raidGroupIndex < raidGroupList.size(); raidGroupIndex++)
		{	RaidGroupDescriptor raidGroup = (RaidGroupDescriptor) raidGroupList.get(raidGroupIndex);
			if (raidGroup.metadataFormat.equals("New"))
			{	if ((raidGroup.status.equals("Reduced")) &&
						(this.databaseManager.deviceDatabase.rebuildSegmentExists(raidGroup.raidGroup)))
					return(true);
			}
		}
		
		return(false);
	}

//************************************************************************************
/** Nuke the RAID Group database.
*/
	public synchronized void nuke()
	{	super.nuke();
	}

//************************************************************************************
/** Process a message. */

	protected synchronized void processNewData(Message message)
	{	XmlData xmlData;
		FaultDescriptor faultDescriptor;
		RaidGroupDescriptor raidGroupDescriptor;
		
		try
		{	xmlData = new XmlData(message.response);
			
			if (xmlData.getNextElement())
			{	if (xmlData.element.equals("Fault"))
				{	faultDescriptor = new FaultDescriptor(xmlData.elementValue);
					
					// A "None Found" fault is treated as the end of the initial load only while
					// initializing. At other times it is ignored.
					if (this.initializing && faultDescriptor.reason.equals("None Found"))
						initializationComplete();
				}
				
				else if (xmlData.element.equals("RaidGroupInfo"))
				{	raidGroupDescriptor = new RaidGroupDescriptor(xmlData.elementValue);
					// The reply replaces the slot named by its own group number. A number outside
					// the array throws, and the exception is caught and logged below.
					raidGroupArray[raidGroupDescriptor.raidGroup] = raidGroupDescriptor;
					
					// While initializing, each reply drives the next request. After that, each
					// reply notifies listeners instead.
					if (initializing)
						getNext(raidGroupDescriptor.raidGroup);
					else
						notifyListeners();
				}
			}
		}
		catch (Exception exception)
		{	ErrorLog.put(exception, "RAID Group Database Exception\n"
					+ "Message " + message.response);
		}
	}

//************************************************************************************
	protected void processUpdateCountsMessage(Message message)
	{	XmlData xmlData;
		String raidGroup = null;
		String updateCount = null;
		RaidGroupDescriptor raidGroupDescriptor;
		String data = message.response;
		
		// All flags are cleared first, so that afterwards only the groups named in this message
		// are marked as received.
		try
		{	for (int raidGroupIndex = 0; raidGroupIndex < this.raidGroupArray.length; raidGroupIndex++)
				this.raidGroupArray[raidGroupIndex].receivedUpdateCount = false;
			
			xmlData = new XmlData(data);
			while (xmlData.getNextElement())
			{	if (xmlData.element.equals("RaidGroupUpdateCount"))
				{	raidGroup = null;
					updateCount = null;
					
					XmlData updateXmlData = new XmlData(xmlData.elementValue);
					while (updateXmlData.getNextElement())
					{	if (updateXmlData.element.equals("RaidGroup"))
							raidGroup = updateXmlData.elementValue;
						else if (updateXmlData.element.equals("Count"))
							updateCount = updateXmlData.elementValue;
					}
					
					if ((raidGroup != null) && (updateCount != null))
					{	raidGroupDescriptor = this.raidGroupArray[Integer.parseInt(raidGroup)];
						raidGroupDescriptor.receivedUpdateCount = true;
						// A descriptor is refetched only when its stored update count differs from
						// the reported one.
						if (!raidGroupDescriptor.updateCount.equals(updateCount))
							getThis(Integer.parseInt(raidGroup));
					}
				}
			}
			
			// Refresh used RAID Groups that were missing from the update count message
			for (int raidGroupIndex = 0; raidGroupIndex < this.raidGroupArray.length; raidGroupIndex++)
			{	if (!this.raidGroupArray[raidGroupIndex].receivedUpdateCount)
				{	if (!this.raidGroupArray[raidGroupIndex].status.equals("Unused"))
						getThis(raidGroupIndex);
				}
			}
		}
		catch (Exception exception)
		{	ErrorLog.put(exception, "RAID Group Database Process Update Counts Exception\n "
					+ data);
		}
	}

//************************************************************************************
	public boolean raidGroupLabelExists(String[] raidGroupStatuses, String raidGroupLabel)
	{	ArrayList raidGroupList = getRaidGroupList(raidGroupStatuses, false, "New");
		
		for (int raidGroup = 0; raidGroup < raidGroupList.size(); raidGroup++)
		{	RaidGroupDescriptor raidGroupDescriptor =
					(RaidGroupDescriptor) raidGroupList.get(raidGroup);
			
			if (raidGroupDescriptor.label.equals(raidGroupLabel))
				return(true);
		}
		
		return(false);
	}

//************************************************************************************
	public void snapshot(FileOutputStream outputStream)
	{
	}
}//*****************************************************************************
