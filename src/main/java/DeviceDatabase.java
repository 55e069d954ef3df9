/*
 * Keeps one descriptor per device of the selected controller and answers questions about the
 * segments on those devices. initialize sizes the table from pathIdCount times targetIdCount,
 * fills it with placeholder descriptors and calls getFirst. Replies then reach processNewData,
 * which stores each DeviceInfo at its device index and, while initializing, asks for the next
 * device. A "Fault" reply with reason "None Found" ends initialization. processUpdateCountsMessage
 * re-fetches devices whose update count changed or that went unreported. The query methods build
 * fresh lists from clone() results, so callers can remove entries without touching the stored
 * table.
 */
import java.io.FileOutputStream;
import java.util.ArrayList;

public class DeviceDatabase extends AbstractDatabase
{
   /**
    * Statuses used when searching for rebuild candidates and legacy segments.
    */
   private final String[] segmentStatuses =
      {
      "Available"
      };
   /**
    * Status counted by getNumberOfLegacySpares and legacySpareExists.
    */
   private final String[] legacySegmentStatuses =
      {
      "Legacy Spare"
      };
   /**
    * A segment with either of these statuses counts for getNumberOfNewSpares and newSpareExists.
    */
   private final String[] newSegmentStatuses =
      {
      "Global Spare",
      "Dedicated Spare"
      };
   /**
    * Indexed by device number and filled path by path, so a device sits at pathId * targetIdCount
    * + targetId (with 16 targets, path 1 target 3 is slot 19). It is null until initialize runs,
    * and most methods loop over it without checking.
    */
   private DeviceDescriptor[] deviceArray;
   DeviceDatabase(DatabaseManager databaseManager)
   {
      // Registers this table with the base class under the name "Device".
      super(databaseManager, "Device");
   }
   /**
    * True when some "Available" segment on a device whose status is not "Unknown" has a
    * startingPlbn that parses as hex to zero. A segment whose startingPlbn does not parse is
    * logged and skipped, and the search goes on with the next one.
    */
   public synchronized boolean availableLbn0SegmentExists()
   {
      String[] segmentStatuses =
         {
         "Available"
         };
      ArrayList segmentList = getSegmentList(segmentStatuses);
      for (int index = 0; index < segmentList.size(); index++)
      {
         SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segmentList.get(index);
         try
         {
            if (segmentDescriptor.status.equals("Available") && Integer.parseInt(segmentDescriptor.startingPlbn, 16) == 0)
            {
               return true;
            }
         }
         catch(Exception exception) { ErrorLog.put(exception,""); }
      }
      return false;
   }
   public synchronized boolean availableSegmentExists()
   {
      String[] segmentStatuses =
         {
         "Available"
         };
      ArrayList segmentList = getSegmentList(segmentStatuses);
      return segmentList.size() > 0;
   }
   /**
    * Counts non-Empty devices at target 0 whose first segment is "Available" and has startingPlbn
    * 0. getDeviceList has already dropped "Unknown" devices.
    */
   public synchronized int getBootableSegmentCount()
   {
      ControllerDescriptor controller = databaseManager.getSelectedController();
      ArrayList deviceList = getDeviceList();
      int lastIndex = deviceList.size();
      int bootableSegments = 0;
      for (int deviceIndex = 0; deviceIndex < lastIndex; deviceIndex++)
      {
         DeviceDescriptor device = (DeviceDescriptor)deviceList.get(deviceIndex);
         if (!device.status.equals("Empty"))
         {
            if (device.targetId == 0)
            {
               // Only the first segment of a target-0 device can start a boot area. A device with
               // no segments has none and is skipped.
               SegmentDescriptor segmentDescriptor = device.segmentArray.isEmpty() ? null : (SegmentDescriptor)device.segmentArray.get(0);
               try
               {
                  if (segmentDescriptor != null && Integer.parseInt(segmentDescriptor.startingPlbn, 16) == 0)
                  {
                     if (segmentDescriptor.status.equals("Available"))
                     {
                        bootableSegments++;
                        // Caps the count at the smaller of pathIdCount and 4. With pathIdCount 2,
                        // the second match returns 2 at once and later devices are not examined.
                        if (bootableSegments >= controller.pathIdCount || bootableSegments >= 4)
                        {
                           return bootableSegments;
                        }
                     }
                  }
               }
               catch (Exception exception) { ErrorLog.put(exception,""); }
               }
            }
      }
      return bootableSegments;
   }
   /**
    * Turns a capacity string into a count by multiplying the integer part by 2048 per MB or by
    * 2097152 (1024 × 2048) per GB. A string with no suffix is read as MB. Any parse failure is
    * logged and 0 is returned. Worked values: "218 MB" gives 446464, and "175 GB" gives 367001600.
    * The int product stays in range only up to 1023 GB.
    */
   public int getCapacityInBlocks(String inCapacityStr)
   {
      //*-----------------------------------------------------------------------
      //| CapacityString can be in one of the following types:
      //|   219.0 MB
      //|   218 MB
      //|   0.2 GB
      //|   175 GB
      //|----------------------------------------------------------------------*/

      String capacityString = inCapacityStr.toUpperCase();
      int suffixMBStartIndex;
      int suffixGBStartIndex;
      int suffixEndIndex;
      int capacityBlocks = 0;
      // The input is upper-cased first, so lower-case suffixes such as "mb" are matched too.
      int decIndex = capacityString.indexOf(".");

      try
      {
         if (decIndex != -1)
         {
            // this code will drop the decimal value and add one to the integer value
            // rather than rounding the decimal to the nearest integer value.
            String newCapacityString = capacityString.substring(0,decIndex);
            // Even a zero fraction bumps the value: "219.0 MB" becomes "220 MB", giving 450560,
            // and "0.2 GB" becomes "1 GB", giving 2097152.
            int capacityInt = Integer.parseInt(newCapacityString) + 1;
            newCapacityString = Integer.toString(capacityInt);
            suffixMBStartIndex = capacityString.indexOf(" MB");
            suffixGBStartIndex = capacityString.indexOf(" GB");
            suffixEndIndex = capacityString.length();
            // The fraction is replaced only when a " MB" or " GB" suffix is present. The rebuilt
            // string is the new integer followed by everything from the suffix onward.
            if (suffixMBStartIndex != -1 || suffixGBStartIndex != -1)
            {
               String suffixString;
               if (suffixMBStartIndex != -1)
               {
                  suffixString =  capacityString.substring(suffixMBStartIndex,suffixEndIndex);
               }
               else
               {
                  suffixString =  capacityString.substring(suffixGBStartIndex,suffixEndIndex);
               }
               capacityString = newCapacityString + suffixString;
            }
         }
         // By this point the text before the suffix must be a plain integer, or parseInt throws
         // and the result stays 0.
         int endIndex = capacityString.indexOf(" MB");
         if (endIndex == -1)
         {
            endIndex = capacityString.indexOf(" GB");
            if (endIndex == -1)
            {
              endIndex = capacityString.length();
              capacityBlocks = Integer.parseInt(capacityString.substring(0,endIndex)) * 2048;
            }
            else
            {
              capacityBlocks = Integer.parseInt(capacityString.substring(0,endIndex)) * 2097152;
            }
         }
         else
         {
            capacityBlocks = Integer.parseInt(capacityString.substring(0,endIndex)) * 2048;
         }
      }
      catch(Exception exception) { ErrorLog.put(exception,""); }
   return capacityBlocks;
   }
   /**
    * Returns a clone of the stored descriptor. Any exception, such as an out-of-range index or a
    * table that has not been built, is swallowed and the method returns null.
    */
   public synchronized DeviceDescriptor getDevice(int device)
   {
      DeviceDescriptor deviceDescriptor = null;

      try
      {
         deviceDescriptor = (DeviceDescriptor)deviceArray[device].clone();
      }
      catch (Exception exception) { }

      return deviceDescriptor;
   }
   /**
    * Lists clones of every device whose status is not "Unknown", in device-number order.
    */
   public synchronized ArrayList getDeviceList()
   {
      ArrayList requestedDeviceList = new ArrayList();
      for (int device = 0; device < deviceArray.length; device++)
      {
         if (!deviceArray[device].status.equals("Unknown"))
         {
            requestedDeviceList.add(deviceArray[device].clone());
         }
      }
      return requestedDeviceList;
   }
   /**
    * Walks non-Empty target-0 devices the same way as getBootableSegmentCount. It collects clones
    * of each first segment that starts at startingPlbn 0 and has one of the given statuses. After
    * min(pathIdCount, 4) hits it stops. The done flag ends the outer device loop as well as the
    * inner one.
    */
   public synchronized ArrayList getLegacySegmentList(String[] statuses)
   {
      ControllerDescriptor controller = databaseManager.getSelectedController();
      ArrayList requestedSegmentList = new ArrayList();
      ArrayList deviceList = getDeviceList();
      SegmentDescriptor segmentDescriptor;
      int lastIndex = deviceList.size();
      int bootableSegments = 0;
      boolean done = false;
      for (int deviceIndex = 0; deviceIndex < lastIndex && !done; deviceIndex++)
      {
         DeviceDescriptor device = (DeviceDescriptor)deviceList.get(deviceIndex);
         if (!device.status.equals("Empty"))
         {
            if (device.targetId == 0)
            {
               segmentDescriptor = device.segmentArray.isEmpty() ? null : (SegmentDescriptor)device.segmentArray.get(0);
               try
               {
                  if (segmentDescriptor != null && Integer.parseInt(segmentDescriptor.startingPlbn, 16) == 0)
                  {
                     for (int count = 0; count < statuses.length; count++)
                     {
                        // If a status appears twice in the argument, a matching segment is added
                        // twice and counted twice toward the cap.
                        if (statuses[count].equals(segmentDescriptor.status))
                        {
                           requestedSegmentList.add(segmentDescriptor.clone());
                           bootableSegments++;
                           if (bootableSegments >= controller.pathIdCount || bootableSegments >= 4)
                           {
                              done = true;
                              break;
                           }
                        }
                     }
                  }
               }
               catch (Exception exception) { ErrorLog.put(exception,""); }
            }
         }
      }
      return requestedSegmentList;
   }
   public synchronized int getNumberOfLegacySpares()
   {
      ArrayList segmentList = getSegmentList(legacySegmentStatuses);
      return segmentList.size();
   }
   public synchronized int getNumberOfNewSpares()
   {
      ArrayList segmentList = getSegmentList(newSegmentStatuses);
      return segmentList.size();
   }
   /**
    * Gathers the "Available" segments of each "Healthy" device. If a device breaks a limit, every
    * segment already gathered from it is dropped and the rest of its segments are skipped. With
    * maxMembersPerDevice 2, a device holding Available, Member, Member contributes nothing. The
    * returned entries are taken from the cloned device list.
    */
   public synchronized ArrayList getQualifiedSegments()
   {
      String[] segmentStatuses =
         {
         "Available"
         };
      SegmentDescriptor segmentDescriptor;
      int segment;
      int maxMembersPerDevice = databaseManager.controllerDatabase.getMaxMembersPerDevice();
      int maxMultiMemRaidGrps = databaseManager.controllerDatabase.getMaxMultiMemRaidGrps();
      int maxContRaidGrpsPerDev = databaseManager.controllerDatabase.getMaxContRaidGrpsPerDev();
      int memberCount, contigCount;
      int curMultiMemRaidGrps = databaseManager.raidGroupDatabase.getMultiMemRaidGroupCount();
      // Worked out once, before the loop. Contiguous groups disqualify a device only when the
      // controller is already at its limit of multi-member groups.
      boolean multiMemLimitReached = curMultiMemRaidGrps >= maxMultiMemRaidGrps;
      ArrayList newSegmentList = new ArrayList();
      ArrayList deviceList = getDeviceList();
      int lastIndex = deviceList.size();
      DeviceDescriptor deviceDescriptor;
      RaidGroupDescriptor raidGroupDescriptor;
      for (int deviceIndex = 0; deviceIndex < lastIndex; deviceIndex++)
      {
         deviceDescriptor = (DeviceDescriptor)deviceList.get(deviceIndex);
         if (deviceDescriptor.status.equals("Healthy"))
         {
            ArrayList devSegmentList = new ArrayList();
            contigCount = 0;
            memberCount = 0;
            for (segment = 0; segment < deviceDescriptor.segmentArray.size(); segment++)
            {
               segmentDescriptor = (SegmentDescriptor)deviceDescriptor.segmentArray.get(segment);

               if (segmentDescriptor.status.equals("Member"))
               {
                  memberCount++;
                  // Uses >=, so reaching exactly maxMembersPerDevice "Member" segments
                  // disqualifies the device.
                  if (memberCount >= maxMembersPerDevice)
                  {
                     // this is not a qualified segment
                     devSegmentList.clear();
                     break;
                  }
               }

               if (segmentDescriptor.status.equals("Available"))
               {
                  devSegmentList.add(segmentDescriptor);
               }
               else if (!segmentDescriptor.raidGroup.equals("N/A"))
               {
                  // raidGroup must parse as an integer here, or the exception leaves the method.
                  // Groups whose status is "Unused" are not counted.
                  raidGroupDescriptor = databaseManager.raidGroupDatabase.get(Integer.parseInt(segmentDescriptor.raidGroup));
                  if (!raidGroupDescriptor.status.equals("Unused"))
                  {
                     if (raidGroupDescriptor.configuration.equals("Contiguous"))
                     {
                        contigCount++;
                        if (contigCount >= maxContRaidGrpsPerDev && multiMemLimitReached)
                           {
                           devSegmentList.clear();
                           break;
                        }
                     }
                  }
               }
            }
            // Passes the device's surviving segments into the result in their original order.
            while (devSegmentList.size() > 0)
            {
               newSegmentList.add(devSegmentList.remove(0));
            }
         }
      }
      return newSegmentList;
   }

   /**
    * Starts from all "Available" segments. It removes each one whose "Healthy" device already
    * holds a segment in the given group while that group is "Online" or "Reduced". Segments on
    * devices that are not "Healthy" are always kept.
    */
   public synchronized ArrayList getRebuildSegmentList(int raidGroup)
   {
            SegmentDescriptor newSegmentDescriptor;
            DeviceDescriptor deviceDescriptor;
            int segment;
            ArrayList segmentList = getSegmentList(segmentStatuses);
            for (int index = 0; index < segmentList.size(); index++)
            {
               newSegmentDescriptor = (SegmentDescriptor)segmentList.get(index);
               // The segment's device field is parsed to find its device. A null from getDevice
               // would throw here.
               deviceDescriptor = getDevice(Integer.parseInt(newSegmentDescriptor.device));
               if (deviceDescriptor.status.equals("Healthy"))
               {
                  for (segment = 0; segment < deviceDescriptor.segmentArray.size(); segment++)
                  {
                     SegmentDescriptor devSegmentDescriptor = (SegmentDescriptor)deviceDescriptor.segmentArray.get(segment);
                     if (!devSegmentDescriptor.raidGroup.equals("N/A"))
                     {
                        RaidGroupDescriptor raidGroupDescriptor = databaseManager.raidGroupDatabase.get(Integer.parseInt(devSegmentDescriptor.raidGroup));
                        if (raidGroupDescriptor.raidGroup == raidGroup && (raidGroupDescriptor.status.equals("Online") ||
                                                                        raidGroupDescriptor.status.equals("Reduced")))
                        {
                           // Stepping index back keeps the loop on the element that shifted into
                           // the freed slot. The break stops scanning that device.
                           segmentList.remove(index--);
                           break;
                        }
                     }
                  }
               }
            }
            return segmentList;
   }
   /**
    * Clones segments from devices whose status is not "Unknown", in device order and then segment
    * order. A null status array returns every segment. A status listed twice adds matching
    * segments twice.
    */
   public synchronized ArrayList getSegmentList(String[] statuses)
   {

      ArrayList requestedSegmentList = new ArrayList();
      for (int device = 0; device < deviceArray.length; device++)
      {
         if (!deviceArray[device].status.equals("Unknown"))
         {
            for (int index = 0; index < deviceArray[device].segmentArray.size(); index++)
            {
               SegmentDescriptor segmentDescriptor = (SegmentDescriptor)deviceArray[device].segmentArray.get(index);
               if (statuses != null)
               {
                  for (int count = 0; count < statuses.length; count++)
                  {
                  if (statuses[count].equals(segmentDescriptor.status))
                     {
                     requestedSegmentList.add(segmentDescriptor.clone());
                     }
                  }
               }
               else
               {
                  requestedSegmentList.add(segmentDescriptor.clone());
               }
            }
         }
      }
      return requestedSegmentList;
   }
   /**
    * Base-class initialization runs first. The old entries are nulled and a new table is built for
    * the currently selected controller, so a controller with 2 paths and 16 targets gives 32
    * slots. getFirst then starts the requests whose replies arrive in processNewData.
    */
   public synchronized void initialize()
   {
      ControllerDescriptor controllerDescriptor;
      int nofDevices;
      super.initialize();

      if (deviceArray != null)
      {
         for (int device = 0; device < deviceArray.length; device++)
         {
            deviceArray[device] = null;
         }
      }
      controllerDescriptor = databaseManager.getSelectedController();
      nofDevices = controllerDescriptor.pathIdCount * controllerDescriptor.targetIdCount;
      deviceArray = new DeviceDescriptor[nofDevices];
      int device = 0;
      for (int pathId = 0; pathId < controllerDescriptor.pathIdCount; pathId++)
      {
         for (int targetId = 0; targetId < controllerDescriptor.targetIdCount; targetId++)
         {
            // The post-increment passes the current slot number to the descriptor and then
            // advances it, so each descriptor's number matches its index.
            deviceArray[device] = new DeviceDescriptor(pathId, targetId, device++);
         }
      }
      getFirst();
   }
   /**
    * True when at least one bootable segment is found. The search stops as soon as the count
    * reaches the cap.
    */
   public synchronized boolean legacyBootSupportable()
   {
      if (getBootableSegmentCount() > 0)
      {
         return true;
      }
      return false;
   }
   public synchronized boolean legacySpareExists()
   {
      ArrayList segmentList = getSegmentList(legacySegmentStatuses);
      return segmentList.size() > 0;
   }
   public synchronized boolean newSpareExists()
   {
      ArrayList segmentList = getSegmentList(newSegmentStatuses);
      return segmentList.size() > 0;
   }
   public synchronized void nuke()
   {
      super.nuke();
   }
   public synchronized boolean orphanedSegmentExists()
   {
      String[] segmentStatuses =
         {
         "Orphan"
         };
      ArrayList segmentList = getSegmentList(segmentStatuses);
      return segmentList.size() > 0;
   }
   /**
    * Only the first element of the response is examined. A DeviceInfo replaces the slot named by
    * its own device number. During initialization it triggers a request for the next device;
    * otherwise it notifies listeners. Any exception, including a device number outside the table,
    * is logged with the raw response.
    */
   protected synchronized void processNewData(Message message)
   {
      try
      {
         DeviceDescriptor deviceDescriptor;
         FaultDescriptor faultDescriptor;
         XmlData xmlData = new XmlData(message.response);
         if (xmlData.getNextElement())
         {
            if (xmlData.element.equals("Fault"))
            {
               faultDescriptor = new FaultDescriptor(xmlData.elementValue);
               if (initializing && faultDescriptor.reason.equals("None Found"))
               {
                  initializationComplete();
               }
            }
            else if (xmlData.element.equals("DeviceInfo"))
            {
               deviceDescriptor = new DeviceDescriptor(xmlData.elementValue);
               deviceArray[deviceDescriptor.device] = deviceDescriptor;
               if (initializing)
               {
                  getNext(deviceDescriptor.device);
               }
               else
               {
                  notifyListeners();
               }
            }
         }
      }
      catch (Exception exception)
      {
         ErrorLog.put(exception, "DeviceDatabase Exception\nMessage " + message.response);
      }
   }
   /**
    * Reconciles the table against a message that lists update counts per device. Flags are reset
    * first, so a flag left over from an earlier message cannot hide a device that is missing now.
    */
   protected void processUpdateCountsMessage(Message message)
   {
      String data = message.response;
      try
      {
         for (int device = 0; device < deviceArray.length; device++)
         {
            deviceArray[device].receivedUpdateCount = false;
         }
         XmlData xmlData = new XmlData(data);
         while (xmlData.getNextElement())
         {
            if (xmlData.element.equals("DeviceUpdateCount"))
            {
               String device = null;
               String updateCount = null;
               // Each DeviceUpdateCount holds Device and Count children, which may come in either
               // order. If a child repeats, its last value wins.
               XmlData updateXmlData = new XmlData(xmlData.elementValue);
               while (updateXmlData.getNextElement())
               {
                  if (updateXmlData.element.equals("Device"))
                  {
                     device = updateXmlData.elementValue;
                     continue;
                  }
                  if (updateXmlData.element.equals("Count"))
                  {
                     updateCount = updateXmlData.elementValue;
                  }
               }
               // An entry that lacks either child is ignored. Its device is then treated as
               // unreported in the second pass.
               if (device != null && updateCount != null)
               {
                  DeviceDescriptor deviceDescriptor = deviceArray[Integer.parseInt(device)];
                  deviceDescriptor.receivedUpdateCount = true;
                  // Counts are compared as strings, so "07" and "7" count as a change and trigger
                  // a re-fetch.
                  if (!deviceDescriptor.updateCount.equals(updateCount))
                  {
                     getThis(Integer.parseInt(device));
                  }
               }
            }
         }
         // Re-fetches every device the message did not mention, unless its status is "Failed" or
         // "Unused".
         for (int device = 0; device < deviceArray.length; device++)
         {
            if (!deviceArray[device].receivedUpdateCount)
            {
               if (!(deviceArray[device].status.equals("Failed") ||
                     deviceArray[device].status.equals("Unused")))
               {
                  getThis(device);
               }
            }
         }
      }
      catch (Exception exception)
      {
         ErrorLog.put(exception, "Device Database Process Update Counts Exception\nController " + data);
      }
   }
   /**
    * Checks whether enough segments exist to build a group of the given configuration. "New"
    * metadata takes all "Available" segments as candidates; any other format takes only the
    * "Available" ones from getLegacySegmentList. A candidate on a "Healthy" device is removed when
    * that device reaches maxMembersPerDevice members, or reaches maxContRaidGrpsPerDev contiguous
    * groups while a Contiguous group is being requested. Only segments with a raid group are
    * counted.
    */
   public synchronized boolean qualifiedSegmentExists(String metadataFormat, String configuration)
   {
      SegmentDescriptor newSegmentDescriptor;
      DeviceDescriptor deviceDescriptor;
      int segment;
      String[] segmentStatuses =
         {
         "Available"
         };
      int maxMembersPerDevice = databaseManager.controllerDatabase.getMaxMembersPerDevice();
      int maxMultiMemRaidGrps = databaseManager.controllerDatabase.getMaxMultiMemRaidGrps();
      int maxContRaidGrpsPerDev = databaseManager.controllerDatabase.getMaxContRaidGrpsPerDev();
      int contigCount, memberCount, multiMemCount;
      int curMultiMemRaidGrps = databaseManager.raidGroupDatabase.getMultiMemRaidGroupCount();
      boolean multiMemLimitReached = curMultiMemRaidGrps >= maxMultiMemRaidGrps;
      ArrayList newSegmentList;
      if (metadataFormat.equals("New"))
      {
         newSegmentList =  getSegmentList(segmentStatuses);
      }
      else
      {
         newSegmentList =  getLegacySegmentList(segmentStatuses);
      }
      int multiMemTotalCount = 0;
      for (int index = 0; index < newSegmentList.size(); index++)
      {
         newSegmentDescriptor = (SegmentDescriptor)newSegmentList.get(index);
         deviceDescriptor = getDevice(Integer.parseInt(newSegmentDescriptor.device));
         if (deviceDescriptor.status.equals("Healthy"))
         {
            contigCount = 0;
            multiMemCount = 0;
            memberCount = 0;
            for (segment = 0; segment < deviceDescriptor.segmentArray.size(); segment++)
            {
               SegmentDescriptor devSegmentDescriptor = (SegmentDescriptor)deviceDescriptor.segmentArray.get(segment);
               if (!devSegmentDescriptor.raidGroup.equals("N/A"))
               {
                  if (devSegmentDescriptor.status.equals("Member"))
                  {
                     memberCount++;
                     if (memberCount >= maxMembersPerDevice)
                     {
                        // Each candidate is removed at most once, because of the break. Stepping
                        // index back revisits the slot it shifts into.
                        newSegmentList.remove(index--);
                        break;
                     }
                  }
                  RaidGroupDescriptor raidGroupDescriptor = databaseManager.raidGroupDatabase.get(Integer.parseInt(devSegmentDescriptor.raidGroup));
                  if (!raidGroupDescriptor.status.equals("Unused"))
                  {
                     if (raidGroupDescriptor.configuration.equals("Contiguous"))
                     {
                        contigCount++;
                        if ((contigCount >= maxContRaidGrpsPerDev) && configuration.equals("Contiguous") )
                        {
                           newSegmentList.remove(index--);
                           break;
                        }
                     }
                  }
               }
            }
         }
      }
      // Contiguous is tested before the multi-member limit, so it needs only one candidate even
      // when that limit is reached. Every other configuration fails once the limit is reached.
      if (configuration.equals("Contiguous"))
      {
         if (newSegmentList.size() == 0)
         {
            return false;
         }
         return true;
      }
      else if (multiMemLimitReached)
      {
         return false;
      }
      else if (configuration.equals("Concatenated"))
      {
         if (newSegmentList.size() == 0)
         {
            return false;
         }
         return true;
      }
      else if (configuration.equals("Mirrored") ||
               configuration.equals("Striped"))
      {
         // Mirrored and Striped need at least 2 candidates, Mirrored Striped needs 4 and Parity
         // RAID needs 3.
         if (newSegmentList.size() < 2)
         {
            return false;
         }
         return true;
      }
      else if (configuration.equals("Mirrored Striped"))
      {
         if (newSegmentList.size() < 4)
         {
            return false;
         }
         return true;
      }
      else if (configuration.equals("Parity RAID"))
      {
         if (newSegmentList.size() < 3)
         {
            return false;
         }
         return true;
      }
      // Any configuration string not listed above returns false.
      return false;
   }
   /**
    * For "New" metadata, any qualified segment is enough. Otherwise a qualified segment must also
    * match, by same(), one of the legacy-position "Available" segments. Only whether the
    * intersection is non-empty matters, so a segment matched more than once does no harm.
    */
   public synchronized boolean qualifiedSegmentExists(String metadataFormat)
   {
      ArrayList qualSegmentList = getQualifiedSegments();

      if (metadataFormat.equals("New"))
      {
         return qualSegmentList.size() > 0;
      }
      else
      {
         ArrayList legSegmentList = getLegacySegmentList(segmentStatuses);
         SegmentDescriptor qualSegmentDescriptor;
         SegmentDescriptor legSegmentDescriptor;
         ArrayList qualLegSegmentList = new ArrayList();
         for(int qualIndex=0; qualIndex < qualSegmentList.size(); qualIndex++)
         {
            qualSegmentDescriptor = (SegmentDescriptor)qualSegmentList.get(qualIndex);
            for(int legIndex = 0; legIndex < legSegmentList.size(); legIndex++)
            {
               legSegmentDescriptor = (SegmentDescriptor)legSegmentList.get(legIndex);
               if (qualSegmentDescriptor.same(legSegmentDescriptor))
               {
                  qualLegSegmentList.add(qualSegmentDescriptor.clone());
               }
            }
         }
         return qualLegSegmentList.size() > 0;
      }
   }
   public synchronized boolean qualifiedSegmentExists()
   {
      ArrayList segmentList = getQualifiedSegments();
      return segmentList.size() > 0;
   }
   public synchronized boolean rebuildSegmentExists(int raidGroup)
   {
      ArrayList segmentList = getRebuildSegmentList(raidGroup);
      return segmentList.size() > 0;
   }
   public void snapshot(FileOutputStream outputStream)
   {
   }
}
