import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

/**
 * Stand-in for the RAID controller's ioctl-server daemon, for running and testing the program without
 * the hardware. It speaks the daemon's framed XML protocol on a TCP port and keeps a simulated
 * controller (devices, segments, RAID groups, tasks and pending events) that Execute requests change
 * and Get requests report. Run it with: java stubs/IoctlServer.java [--port N] [--task-seconds N]
 */
@SuppressWarnings("unchecked")
public class IoctlServer {
    private static final int PATHS = 4, TARGETS = 2, MAX_GROUPS = 8, MAX_MEMBERS = 8;
    private static final long GB = 2097152;     // blocks of 512 bytes in one GB (2^30 bytes)
    private static final String[] CONFIGS =
        {"Contiguous", "Concatenated", "Striped", "Mirrored", "Mirrored Striped", "Parity RAID"};
    private static final int[] MIN_MEMBERS = {1, 1, 2, 2, 4, 3};
    private static final Pattern ENVELOPE = Pattern.compile("<(\\w+:)?Envelope[\\s>]");
    private static final Pattern BODY = Pattern.compile("<(?:\\w+:)?Body>(.*)</(?:\\w+:)?Body>", Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z_][\\w.:-]*)>");

    /** One extent of a device: Available, Member, Orphan or a spare. */
    static class Seg {
        int d, group = -1, member = -1;
        long plbn, blocks;
        String status;
        Seg(int d, long plbn, long blocks, String status) { this.d = d; this.plbn = plbn; this.blocks = blocks; this.status = status; }
    }

    /** One device slot. An Empty slot keeps its size so a shelved drive can come back. */
    static class Dev {
        String status = "Empty";
        long blocks;
        int count = 1;
        List<Seg> segs = new ArrayList<>();
    }

    /** One RAID group member; seg is null while the member is Missing. */
    static class Member {
        int index;
        String status;
        Seg seg;
        long blocks;
        Member(int index, String status, Seg seg, long blocks) { this.index = index; this.status = status; this.seg = seg; this.blocks = blocks; }
    }

    /** One RAID group slot; wcp and rdd keep WriteCheckPointing and ReturnDirtyData as sent. */
    static class Group {
        int id, chunk = 128, count = 1;
        String status = "Unused", config = "N/A", format = "N/A", validate = "N/A", label = "N/A", wcp, rdd;
        long blocks;
        List<Member> members = new ArrayList<>();
        Group(int id) { this.id = id; }
    }

    /** A running rebuild. */
    static class Task {
        int id, group, member, progress, priority = 5, count = 1;
        long start = System.currentTimeMillis();
        Task(int id, int group, int member) { this.id = id; this.group = group; this.member = member; }
    }

    /** A request-level error, answered with a SOAP Fault. */
    static class Fault extends Exception {
        Fault(String reason) { super(reason); }
        String xml() {
            String r = getMessage();
            if (r.equals("GUI Database Out Of Sync")) return el("Fault", els("Code", "System", "Subcode", "Database Error", "Reason", r));
            String sub = r.equals("None Found") ? "Not Found" : r.equals("Unsupported Request") ? "Unsupported"
                : r.startsWith("RAID Group") || r.equals("Rebuild In Progress") ? "Invalid State" : "Invalid Parameter";
            return el("Fault", els("Code", "Request", "Subcode", sub, "Reason", r));
        }
    }

    public final List received = Collections.synchronizedList(new ArrayList());
    /** Request type to the reason of a Fault that answers the next request of that type once. */
    public final Map<String, String> faults = Collections.synchronizedMap(new HashMap<>());

    private final ServerSocket server;
    private final int taskSeconds;
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean debug;

    private final Dev[] devs = new Dev[PATHS * TARGETS];
    private final Group[] groups = new Group[MAX_GROUPS];
    private final TreeMap<Integer, Task> tasks = new TreeMap<>();
    private final TreeMap<Integer, List<Seg>> shelf = new TreeMap<>();
    private final LinkedList<String[]> events = new LinkedList<>();   // {seq, date, time, type, level, message}
    private int masterDevice = 1, masterGroup = 1, masterTask = 1, nextTask, nextEvent = 1;

    public IoctlServer(int port, int taskSeconds) throws IOException {
        this.taskSeconds = taskSeconds;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("0.0.0.0", port));

        for (int d = 0; d < devs.length; d++) devs[d] = new Dev();
        for (int g = 0; g < groups.length; g++) groups[g] = new Group(g);
        disk(0, 160, 40, "Member", 0, 0, 120, "Available");
        disk(1, 80, 20, "Available", 40, "Member", 1, 0, 20, "Available");
        disk(2, 160, 40, "Member", 0, 1, 120, "Available");
        disk(3, 80, 40, "Member", 1, 1, 10, "Orphan", 30, "Available");
        disk(4, 120, 20, "Member", 4, 0, 100, "Available");
        disk(5, 80, 20, "Member", 2, 0, 20, "Member", 3, 0, 10, "Global Spare", 30, "Available");
        disk(6, 120, 120, "Available");
        group(0, "Online", "Old", "N/A", "N/A");
        group(1, "Online", "New", "N/A", "Volume B");
        group(2, "Reduced", "New", "N/A", "Volume C");
        group(3, "Offline", "New", "Minimum", "Volume D");
        group(4, "Offline", "Old", "Minimum", "N/A");
        queueEvent("Controller", "Informational", "Controller 0 started");
        queueEvent("RAID Group", "Warning", "RAID Group 2 (Volume C) is Reduced");
    }

    /** Starting configuration: a Healthy disk of gb GB whose segments are listed as size, status[, group, member]. */
    private void disk(int d, int gb, Object... layout) {
        Dev dev = devs[d];
        dev.status = "Healthy";
        dev.blocks = gb * GB;
        long plbn = 0;
        for (int i = 0; i < layout.length; i++) {
            Seg s = new Seg(d, plbn, (Integer) layout[i] * GB, (String) layout[++i]);
            if (s.status.equals("Member")) {
                s.group = (Integer) layout[++i];
                s.member = (Integer) layout[++i];
                groups[s.group].members.add(new Member(s.member, "Online", s, s.blocks));
            }
            dev.segs.add(s);
            plbn += s.blocks;
        }
    }

    /** Starting configuration: a two-way mirror; a member not placed by disk() is Missing (20 GB). */
    private void group(int g, String status, String format, String validate, String label) {
        Group grp = groups[g];
        grp.status = status;
        grp.config = "Mirrored";
        grp.format = format;
        grp.validate = validate;
        grp.label = label;
        if (grp.members.size() < 2) grp.members.add(new Member(1, "Missing", null, 20 * GB));
        grp.members.sort(Comparator.comparingInt(m -> m.index));
        grp.blocks = capacity(grp);
    }

    // ---------------------------------------------------------------- server and connections

    public void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    connections.add(s);
                    Thread c = new Thread(() -> serve(s), "IoctlServer connection");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { /* server socket closed */ }
            }
        }, "IoctlServer accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try { server.close(); } catch (IOException e) { }
        synchronized (connections) {
            for (Socket s : connections) try { s.close(); } catch (IOException e) { }
            connections.clear();
        }
    }

    /** Reads requests terminated by 0x1A and answers each one; closes only after goodbye. */
    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0; ) {
                if (c != 0x1A) { buf.write(c); continue; }
                String request = buf.toString(StandardCharsets.ISO_8859_1);
                buf.reset();
                String reply = handle(request);
                if (debug) System.out.println("C> " + request + "\nS> " + reply);
                out.write((reply + "\u001A").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (reply.startsWith("<ioctl-server goodbye>")) return;
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            connections.remove(s);
        }
    }

    /** Answers one framed request (without its 0x1A). */
    private String handle(String text) {
        text = text.trim();
        int gt = text.indexOf('>');
        if (!text.startsWith("<ioctl-client ") || !text.endsWith("</ioctl-client>") || gt > text.length() - 15)
            return error("bad framing");
        String args = text.substring(14, gt).trim();
        String payload = text.substring(gt + 1, text.length() - 15);
        received.add(args);
        String[] words = args.split("\\s+");
        Map<String, String> opt = new HashMap<>();
        for (String w : words) if (w.indexOf('=') > 0) opt.put(w.substring(0, w.indexOf('=')), w.substring(w.indexOf('=') + 1));
        switch (words[0]) {
            case "get-ifc-count":
                return "<ioctl-server ifc-count=1></ioctl-server>";
            case "exch":
                int ifc = num(opt.get("ifc-num"));
                if (ifc != 0) return error("ifc-num " + ascii(opt.get("ifc-num")) + " out of range");
                return exchange(ifc, payload);
            case "scan-drive":
                return "<ioctl-server scan-drive return-status=" + scanDrive() + "></ioctl-server>";
            case "remove-drive":
                return "<ioctl-server remove-drive return-status=" + removeDrive(num(opt.get("controller-index")),
                    num(opt.get("path-id")), num(opt.get("target-id"))) + "></ioctl-server>";
            case "debug":
            case "nodebug":
                debug = words[0].equals("debug");
                return "<ioctl-server " + words[0] + "></ioctl-server>";
            case "goodbye":
                return "<ioctl-server goodbye></ioctl-server>";
            default:
                long size = blocks(opt.get("set-buffer-size"));
                if (words.length == 1 && size >= 0)
                    return "<ioctl-server buffer-size=" + Math.max(size, 65536) + "></ioctl-server>";
                return error("unknown command " + ascii(words[0]));
        }
    }

    private static String error(String text) {
        return "<ioctl-server error>" + text + "</ioctl-server>";
    }

    /** Answers one exch payload: a SOAP envelope, or anything else echoed back. */
    private synchronized String exchange(int ifc, String payload) {
        advanceTasks();
        if (!ENVELOPE.matcher(payload).find()) return "<ioctl-server>" + ascii(payload) + "</ioctl-server>";
        String body;
        try {
            body = request(ifc, payload);
        } catch (Fault f) {
            body = f.xml();
        }
        return "<ioctl-server><?xml version='1.0' ?><env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:si=\"URI\"><env:Header>" + el("Reference", ascii(val(payload, "Reference")))
            + el("Direction", "Response") + el("Action", ascii(val(payload, "Action")))
            + "</env:Header><env:Body>" + body + "</env:Body></env:Envelope></ioctl-server>";
    }

    // ---------------------------------------------------------------- requests

    private String request(int ifc, String payload) throws Fault {
        Matcher b = BODY.matcher(payload);
        if (!b.find() || !wellFormed(b.group(1))) {
            Matcher label = Pattern.compile("<si:Label>(.*)</si:Label>", Pattern.DOTALL).matcher(payload);
            throw new Fault(label.find() && !validLabel(label.group(1)) ? "Invalid Label" : "Malformed Request");
        }
        String req = b.group(1), type = val(req, "Type");
        if (type == null) throw new Fault("Malformed Request");
        if (faults.containsKey(type)) throw new Fault(faults.remove(type));
        switch (type) {
            case "MasterUpdateCounts":
                return el("MasterUpdateCounts", els("Controller", 1, "Device", masterDevice, "RaidGroup", masterGroup,
                    "Task", masterTask, "Event", events.size()));
            case "ControllerInfo":
                return el("ControllerInfo", els("Controller", ifc, "ChipType", "SR5 Stand-in", "MaxRaidGroups", MAX_GROUPS,
                    "PathIdCount", PATHS, "TargetIdCount", TARGETS, "MaxMemberCount", MAX_MEMBERS, "MaxMembersPerDevice", 4,
                    "MaxMultiMemRaidGrps", 8, "MaxContRaidGrpsPerDev", 4, "UpdateCount", 1));
            case "ControllerUpdateCounts":
                return el("ControllerUpdateCount", els("Controller", 0, "Count", 1));
            case "DeviceInfo":
                return deviceInfo(slot(req, "Device", devs.length, "Invalid Device"));
            case "DeviceUpdateCounts": {
                StringBuilder x = new StringBuilder();
                for (int d = 0; d < devs.length; d++) x.append(el("DeviceUpdateCount", els("Device", d, "Count", devs[d].count)));
                return x.toString();
            }
            case "RaidGroupInfo":
                return groupInfo(groups[slot(req, "RaidGroup", groups.length, "Invalid RAID Group")]);
            case "RaidGroupUpdateCounts": {
                StringBuilder x = new StringBuilder();
                for (Group g : groups) x.append(el("RaidGroupUpdateCount", els("RaidGroup", g.id, "Count", g.count)));
                return x.toString();
            }
            case "TaskInfo":
                return taskInfo(req);
            case "TaskUpdateCounts": {
                StringBuilder x = new StringBuilder();
                for (Task t : tasks.values()) x.append(el("TaskUpdateCount", els("Task", t.id, "Count", t.count)));
                return x.toString();
            }
            case "EventInfo": {
                if (!"New".equals(val(req, "Select"))) throw new Fault("Malformed Request");
                String[] e = events.poll();
                if (e == null) throw new Fault("None Found");
                return el("EventInfo", els("Event", e[0], "EventDate", e[1], "EventTime", e[2], "EventType", e[3],
                    "EventLevel", e[4], "EventMessage", e[5]));
            }
            case "EventUpdateCounts":
                return el("EventUpdateCount", els("Event", events.isEmpty() ? "0" : events.peek()[0], "Count", events.size()));
            case "DeleteRaidGroup": return deleteRaidGroup(section(req, "RaidGroupParams"));
            case "DeleteOrphan": return deleteOrphan(section(req, "OrphanParams"));
            case "DeleteRaidGroupMember": return deleteMember(section(req, "RaidGroupParams"));
            case "CreateSpare": return createSpare(section(req, "SpareParams"));
            case "ConvertLegacyRaidGroup": return convertLegacyRaidGroup(section(req, "RaidGroupParams"));
            case "PrioritizeTask": return prioritizeTask(req);
            case "NukeAllMetadata": return nukeAllMetadata();
            case "CreateRaidGroup": return createRaidGroup(section(req, "RaidGroupParams"));
            case "DeleteSpare": return deleteSpare(section(req, "SpareParams"), false);
            case "ConvertLegacySpare": return deleteSpare(section(req, "SpareParams"), true);
            case "RebuildRaidGroup": return rebuildRaidGroup(section(req, "RaidGroupParams"));
            case "BringRaidGroupOnline": return bringOnline(section(req, "RaidGroupParams"));
            default: throw new Fault("Unsupported Request");
        }
    }

    /** Slot index for a First / Next / This request on a database of every slot. */
    private static int slot(String req, String key, int size, String invalid) throws Fault {
        String select = val(req, "Select");
        int n = num(val(req, key));
        if ("First".equals(select)) n = 0;
        else if ("Next".equals(select)) n = n < 0 ? size : n + 1;
        else if (select != null && !select.equals("This")) throw new Fault("Malformed Request");
        else if (n < 0 || n >= size) throw new Fault(invalid);
        if (n >= size) throw new Fault("None Found");
        return n;
    }

    private String taskInfo(String req) throws Fault {
        String select = val(req, "Select");
        Integer n = num(val(req, "Task"));
        if ("First".equals(select)) n = tasks.isEmpty() ? null : tasks.firstKey();
        else if ("Next".equals(select)) n = tasks.higherKey(n);
        else if (select != null && !select.equals("This")) throw new Fault("Malformed Request");
        Task t = n == null ? null : tasks.get(n);
        if (t == null) throw new Fault("None Found");
        return el("TaskInfo", els("Task", t.id, "TaskType", "Rebuild", "RaidGroup", t.group, "Member", t.member,
            "Status", "Running", "Progress", t.progress, "Priority", t.priority, "UpdateCount", t.count));
    }

    private String deviceInfo(int d) {
        Dev dev = devs[d];
        StringBuilder x = new StringBuilder(els("Device", d, "PathId", d / TARGETS, "TargetId", d % TARGETS, "Status", dev.status));
        x.append(el("UpdateCount", dev.count));
        for (Seg s : dev.segs)
            x.append(el("Segment", els("Device", d, "PathId", d / TARGETS, "TargetId", d % TARGETS, "Status", s.status,
                "RaidGroup", na(s.group), "Capacity", cap(s.blocks), "CapacityInBlocks", s.blocks,
                "StartingPlbn", Long.toHexString(s.plbn).toUpperCase())));
        return el("DeviceInfo", x);
    }

    private String groupInfo(Group g) {
        StringBuilder x = new StringBuilder(els("RaidGroup", g.id, "Status", g.status, "Configuration", g.config,
            "MetadataFormat", g.format, "ValidateState", g.validate, "Label", g.label, "MemberCount", g.members.size(),
            "Capacity", g.status.equals("Unused") ? "N/A" : cap(g.blocks), "CapacityInBlocks", g.blocks,
            "ChunkSize", g.chunk, "UpdateCount", g.count));
        for (Member m : g.members) {
            Seg s = m.seg;
            x.append(el("RaidGroupMember", els("Member", m.index, "Status", m.status,
                "Device", s == null ? "N/A" : s.d, "PathId", s == null ? "N/A" : s.d / TARGETS,
                "TargetId", s == null ? "N/A" : s.d % TARGETS,
                "StartingPlbn", s == null ? "N/A" : Long.toHexString(s.plbn).toUpperCase(),
                "Capacity", cap(m.blocks), "CapacityInBlocks", m.blocks)));
        }
        return el("RaidGroupInfo", x);
    }

    // ---------------------------------------------------------------- Execute requests
    // Each one validates everything first (a Fault changes nothing), then applies the change.

    private String deleteRaidGroup(String p) throws Fault {
        Group g = usedGroup(val(p, "RaidGroup"));
        for (Member m : g.members) if (m.seg != null) free(m.seg);
        for (Dev dev : devs)
            for (Seg s : new ArrayList<>(dev.segs)) if (s.status.equals("Dedicated Spare") && s.group == g.id) free(s);
        for (Task t : new ArrayList<>(tasks.values())) if (t.group == g.id) removeTask(t);
        reset(g);
        queueEvent("RAID Group", "Informational", "RAID Group " + g.id + " deleted");
        return ok("DeleteRaidGroup", "");
    }

    private String deleteOrphan(String p) throws Fault {
        Seg s = segment(p);
        if (!s.status.equals("Orphan")) throw new Fault("Segment Is Not An Orphan");
        free(s);
        return ok("DeleteOrphan", "");
    }

    private String deleteMember(String p) throws Fault {
        Group g = usedGroup(val(p, "RaidGroup"));
        if (!redundant(g)) throw new Fault("RAID Group Not Redundant");
        if (!g.status.equals("Online")) throw new Fault("RAID Group Not Online");
        Member m = member(g, val(p, "Member"));
        if (m == null || !m.status.equals("Online")) throw new Fault("Invalid Member");
        free(m.seg);
        m.seg = null;
        m.status = "Missing";
        recompute(g);
        bump(g);
        queueEvent("RAID Group", "Warning", "RAID Group " + g.id + " is " + g.status);
        return ok("DeleteRaidGroupMember", "");
    }

    private String createSpare(String p) throws Fault {
        String type = val(p, "Type");
        if (!in(type, "Global", "Dedicated", "Legacy")) throw new Fault("Invalid Spare Type");
        Seg s = available(p);
        int g = -1;
        if (type.equals("Dedicated")) {
            Group grp = usedGroup(val(p, "RaidGroup"));
            if (!redundant(grp)) throw new Fault("Invalid RAID Group");
            g = grp.id;
        }
        carve(s, blocks(val(p, "Capacity")), type + " Spare", g, -1);
        return ok("CreateSpare", "");
    }

    private String convertLegacyRaidGroup(String p) throws Fault {
        Group g = usedGroup(val(p, "RaidGroup"));
        if (!g.format.equals("Old")) throw new Fault("Invalid RAID Group");
        String label = val(p, "Label");
        if (!validLabel(label)) throw new Fault("Invalid Label");
        g.format = "New";
        g.label = label;
        g.wcp = val(p, "WriteCheckPointing");
        g.rdd = val(p, "ReturnDirtyData");
        bump(g);
        queueEvent("RAID Group", "Informational", "RAID Group " + g.id + " converted");
        return ok("ConvertLegacyRaidGroup", "");
    }

    private String prioritizeTask(String req) throws Fault {
        Task t = tasks.get(num(val(req, "Task")));
        if (t == null) throw new Fault("Invalid Task");
        int priority = num(val(req, "Priority"));
        if (priority < 1 || priority > 10) throw new Fault("Invalid Priority");
        if (t.priority != priority) {
            t.priority = priority;
            bump(t);
        }
        return ok("PrioritizeTask", "");
    }

    private String nukeAllMetadata() {
        for (int d = 0; d < devs.length; d++) {
            Dev dev = devs[d];
            if (dev.status.equals("Empty") || dev.segs.size() == 1 && dev.segs.get(0).status.equals("Available")) continue;
            dev.segs.clear();
            dev.segs.add(new Seg(d, 0, dev.blocks, "Available"));
            bump(dev);
        }
        for (Group g : groups) if (!g.status.equals("Unused")) reset(g);
        for (Task t : new ArrayList<>(tasks.values())) removeTask(t);
        queueEvent("Controller", "Warning", "All metadata cleared");
        return ok("NukeAllMetadata", "");
    }

    private String createRaidGroup(String p) throws Fault {
        String segmentTag = "<(?:\\w+:)?Segment>(.*?)</(?:\\w+:)?Segment>";
        String top = Pattern.compile(segmentTag, Pattern.DOTALL).matcher(p).replaceAll("");
        int id = num(val(top, "RaidGroup"));
        if (id < 0 || id >= groups.length || !groups[id].status.equals("Unused")) throw new Fault("Invalid RAID Group");
        String config = val(top, "Configuration"), format = val(top, "MetadataFormat"), label = val(top, "Label");
        int c = Arrays.asList(CONFIGS).indexOf(config);
        if (c < 0) throw new Fault("Invalid Configuration");
        if (!in(format, "New", "Old")) throw new Fault("Invalid Metadata Format");
        if (format.equals("New") && !validLabel(label)) throw new Fault("Invalid Label");
        int chunk = val(top, "ChunkSize") == null ? 128 : num(val(top, "ChunkSize"));
        if (chunk <= 0 || (chunk & (chunk - 1)) != 0) throw new Fault("Malformed Request");
        List<String> requested = new ArrayList<>();
        for (Matcher m = Pattern.compile(segmentTag, Pattern.DOTALL).matcher(p); m.find(); ) requested.add(m.group(1));
        int n = requested.size();
        if (n < MIN_MEMBERS[c] || n > MAX_MEMBERS || c == 0 && n != 1 || config.equals("Mirrored Striped") && n % 2 != 0)
            throw new Fault("Invalid Member Count");
        List<Seg> segs = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        for (String x : requested) {
            Seg s = available(x);
            if (segs.contains(s)) throw new Fault("Invalid Segment");
            segs.add(s);
            sizes.add(blocks(val(x, "Capacity")));
        }
        Group g = groups[id];
        for (int i = 0; i < n; i++) {
            carve(segs.get(i), sizes.get(i), "Member", id, i);
            g.members.add(new Member(i, "Online", segs.get(i), sizes.get(i)));
        }
        g.status = "Online";
        g.config = config;
        g.format = format;
        g.validate = "N/A";
        g.label = format.equals("Old") ? "N/A" : label;
        g.chunk = chunk;
        g.wcp = val(top, "WriteCheckPointing");
        g.rdd = val(top, "ReturnDirtyData");
        g.blocks = capacity(g);
        bump(g);
        queueEvent("RAID Group", "Informational", "RAID Group " + id + " created");
        return ok("CreateRaidGroup", el("RaidGroup", id));
    }

    /** DeleteSpare, or ConvertLegacySpare when convert is set. */
    private String deleteSpare(String p, boolean convert) throws Fault {
        Seg s = segment(p);
        if (convert) {
            if (!s.status.equals("Legacy Spare")) throw new Fault("Segment Is Not A Legacy Spare");
            s.status = "Global Spare";
            bump(devs[s.d]);
            return ok("ConvertLegacySpare", "");
        }
        if (!s.status.endsWith("Spare")) throw new Fault("Segment Is Not A Spare");
        free(s);
        return ok("DeleteSpare", "");
    }

    private String rebuildRaidGroup(String p) throws Fault {
        Group g = usedGroup(val(p, "RaidGroup"));
        if (!g.status.equals("Reduced")) throw new Fault("RAID Group Not Reduced");
        Member missing = null;
        for (Member m : g.members) {
            if (m.status.equals("Rebuilding")) throw new Fault("Rebuild In Progress");
            if (missing == null && m.status.equals("Missing")) missing = m;
        }
        if (missing == null) throw new Fault("Invalid Member");
        Seg s = segment(p);
        if (!s.status.equals("Available")) throw new Fault("Invalid Segment");
        for (Member m : g.members) if (m.seg != null && m.seg.d == s.d) throw new Fault("Device Already Holds A Member");
        if (s.blocks < missing.blocks) throw new Fault("Insufficient Capacity");
        carve(s, missing.blocks, "Member", g.id, missing.index);
        missing.status = "Rebuilding";
        missing.seg = s;
        bump(g);
        Task t = new Task(nextTask++, g.id, missing.index);
        tasks.put(t.id, t);
        masterTask++;
        queueEvent("RAID Group", "Informational", "Rebuild of RAID Group " + g.id + " started");
        return ok("RebuildRaidGroup", el("Task", t.id));
    }

    private String bringOnline(String p) throws Fault {
        Group g = usedGroup(val(p, "RaidGroup"));
        if (!g.status.equals("Offline")) throw new Fault("Invalid RAID Group");
        if (!g.validate.equals("Minimum")) throw new Fault("RAID Group Incomplete");
        g.status = "Online";
        for (Member m : g.members) if (!m.status.equals("Online")) g.status = "Reduced";
        g.validate = "N/A";
        bump(g);
        queueEvent("RAID Group", "Informational", "RAID Group " + g.id + " brought online");
        return ok("BringRaidGroupOnline", "");
    }

    /** Returns a group slot to Unused (its count keeps counting). */
    private void reset(Group g) {
        g.status = "Unused";
        g.config = g.format = g.validate = g.label = "N/A";
        g.chunk = 128;
        g.blocks = 0;
        g.wcp = g.rdd = null;
        g.members.clear();
        bump(g);
    }

    private static String ok(String type, String extra) {
        return el("Response", els("Type", type, "Status", "Success") + extra);
    }

    // ---------------------------------------------------------------- remove-drive / scan-drive

    private synchronized boolean removeDrive(int controller, int path, int target) {
        if (controller != 0 || path < 0 || path >= PATHS || target < 0 || target >= TARGETS) return false;
        int d = path * TARGETS + target;
        Dev dev = devs[d];
        if (dev.status.equals("Empty")) return false;
        for (Seg s : dev.segs) {
            if (!s.status.equals("Member")) continue;
            Group g = groups[s.group];
            Member m = g.members.get(s.member);
            if (m.status.equals("Rebuilding"))
                for (Task t : new ArrayList<>(tasks.values())) if (t.group == g.id && t.member == m.index) removeTask(t);
            m.status = "Missing";
            m.seg = null;
            recompute(g);
            bump(g);
        }
        shelf.put(d, dev.segs);
        dev.segs = new ArrayList<>();
        dev.status = "Empty";
        bump(dev);
        queueEvent("Device", "Warning", "Device at path " + path + " target " + target + " removed");
        return true;
    }

    private synchronized boolean scanDrive() {
        boolean found = false;
        for (Iterator<Map.Entry<Integer, List<Seg>>> it = shelf.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, List<Seg>> e = it.next();
            Dev dev = devs[e.getKey()];
            if (!dev.status.equals("Empty")) continue;
            for (Seg s : e.getValue()) {
                if (s.status.equals("Member")) s.status = "Orphan";
                else if (s.status.equals("Dedicated Spare") && groups[s.group].status.equals("Unused")) s.status = "Available";
                else continue;
                s.group = s.member = -1;
            }
            dev.status = "Healthy";
            dev.segs = e.getValue();
            merge(dev);
            bump(dev);
            it.remove();
            found = true;
            queueEvent("Device", "Informational", "Device at path " + e.getKey() / TARGETS + " target "
                + e.getKey() % TARGETS + " detected");
        }
        return found;
    }

    // ---------------------------------------------------------------- tasks and events

    /** Advances running rebuilds by wall-clock time; called at the start of every exch. */
    private void advanceTasks() {
        long now = System.currentTimeMillis();
        for (Task t : new ArrayList<>(tasks.values())) {
            int progress = taskSeconds == 0 ? 100 : (int) Math.min(100, (now - t.start) * 100 / (taskSeconds * 1000L) / 10 * 10);
            if (progress == t.progress) continue;
            if (progress < 100) {
                t.progress = progress;
                bump(t);
                continue;
            }
            Group g = groups[t.group];
            g.members.get(t.member).status = "Online";
            recompute(g);
            removeTask(t);
            bump(g);
            queueEvent("RAID Group", "Informational", "Rebuild of RAID Group " + g.id + " completed");
        }
    }

    private void removeTask(Task t) {
        tasks.remove(t.id);
        masterTask++;
    }

    /** Appends a pending event, stamped with the current local time. */
    public synchronized void queueEvent(String type, String level, String message) {
        Date now = new Date();
        events.add(new String[] {String.valueOf(nextEvent++), new SimpleDateFormat("MM/dd/yy", Locale.US).format(now),
            new SimpleDateFormat("KK:mm.ss a", Locale.US).format(now), type, level, message});
    }

    /** Reports the group in the given metadata format from now on, as a daemon may. */
    public synchronized void setMetadataFormat(int g, String format) { groups[g].format = format; bump(groups[g]); }

    // ---------------------------------------------------------------- state helpers

    private void bump(Dev dev) { dev.count++; masterDevice++; }
    private void bump(Group g) { g.count++; masterGroup++; }
    private void bump(Task t) { t.count++; masterTask++; }

    private Group usedGroup(String text) throws Fault {
        int g = num(text);
        if (g < 0 || g >= groups.length || groups[g].status.equals("Unused")) throw new Fault("Invalid RAID Group");
        return groups[g];
    }

    private static Member member(Group g, String text) {
        int m = num(text);
        return m >= 0 && m < g.members.size() ? g.members.get(m) : null;
    }

    /** The segment named by the Device and StartingPlbn children of p. */
    private Seg segment(String p) throws Fault {
        int d = num(val(p, "Device"));
        long plbn = hex(val(p, "StartingPlbn"));
        if (d >= 0 && d < devs.length) for (Seg s : devs[d].segs) if (s.plbn == plbn) return s;
        throw new Fault("Invalid Segment");
    }

    /** An Available segment (only Healthy devices have segments) that can hold the Capacity given in p. */
    private Seg available(String p) throws Fault {
        Seg s = segment(p);
        if (!s.status.equals("Available")) throw new Fault("Invalid Segment");
        long b = blocks(val(p, "Capacity"));
        if (b <= 0) throw new Fault("Invalid Capacity");
        if (b > s.blocks) throw new Fault("Insufficient Capacity");
        return s;
    }

    /** The first b blocks of Available segment s take the new status; any rest stays Available. */
    private void carve(Seg s, long b, String status, int group, int member) {
        Dev dev = devs[s.d];
        if (s.blocks > b) dev.segs.add(dev.segs.indexOf(s) + 1, new Seg(s.d, s.plbn + b, s.blocks - b, "Available"));
        s.blocks = b;
        s.status = status;
        s.group = group;
        s.member = member;
        bump(dev);
    }

    private void free(Seg s) {
        s.status = "Available";
        s.group = s.member = -1;
        merge(devs[s.d]);
        bump(devs[s.d]);
    }

    /** Joins adjacent Available segments. */
    private static void merge(Dev dev) {
        for (int i = dev.segs.size() - 1; i > 0; i--) {
            Seg a = dev.segs.get(i - 1), b = dev.segs.get(i);
            if (a.status.equals("Available") && b.status.equals("Available")) {
                a.blocks += b.blocks;
                dev.segs.remove(i);
            }
        }
    }

    private static boolean redundant(Group g) {
        return in(g.config, "Mirrored", "Mirrored Striped", "Parity RAID");
    }

    /** Whether the group can run with only its Online members. */
    private static boolean runnable(Group g) {
        List<Member> ms = g.members;
        int down = 0;
        for (Member m : ms) if (!m.status.equals("Online")) down++;
        switch (g.config) {
            case "Mirrored": return down < ms.size();
            case "Parity RAID": return down <= 1;
            case "Mirrored Striped":
                for (int i = 0; i + 1 < ms.size(); i += 2)
                    if (!ms.get(i).status.equals("Online") && !ms.get(i + 1).status.equals("Online")) return false;
                return true;
            default: return down == 0;
        }
    }

    /** Group status from its members; an Offline group stays Offline and only its ValidateState follows. */
    private static void recompute(Group g) {
        boolean all = true;
        for (Member m : g.members) all &= m.status.equals("Online");
        boolean ok = runnable(g);
        if (g.status.equals("Offline")) {
            g.validate = ok ? "Minimum" : "Incomplete";
            return;
        }
        g.status = all ? "Online" : ok ? "Reduced" : "Offline";
        g.validate = ok ? "N/A" : "Incomplete";
    }

    private static long capacity(Group g) {
        long smallest = Long.MAX_VALUE, sum = 0;
        int n = g.members.size();
        for (Member m : g.members) {
            smallest = Math.min(smallest, m.blocks);
            sum += m.blocks;
        }
        switch (g.config) {
            case "Concatenated": return sum;
            case "Striped": return n * smallest;
            case "Mirrored Striped": return n / 2 * smallest;
            case "Parity RAID": return (n - 1) * smallest;
            default: return smallest;
        }
    }

    // ---------------------------------------------------------------- text helpers

    private static String el(String tag, Object value) {
        return "<si:" + tag + ">" + value + "</si:" + tag + ">";
    }

    /** Elements from alternating tag and value arguments. */
    private static String els(Object... pairs) {
        StringBuilder x = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) x.append(el((String) pairs[i], pairs[i + 1]));
        return x.toString();
    }

    /** Text of the first element named tag (any prefix), or null. */
    private static String val(String xml, String tag) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + ">([^<]*)</(?:\\w+:)?" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** Inner text of the first element named tag (any prefix), or "". */
    private static String section(String xml, String tag) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + ">(.*?)</(?:\\w+:)?" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** Elements without attributes, properly nested, and no '&' in the text. */
    private static boolean wellFormed(String xml) {
        Deque<String> open = new ArrayDeque<>();
        Matcher m = TAG.matcher(xml);
        for (int i = 0; i < xml.length(); ) {
            char c = xml.charAt(i);
            if (c == '&') return false;
            if (c != '<') { i++; continue; }
            if (!m.region(i, xml.length()).lookingAt()) return false;
            if (m.group(1).isEmpty()) open.push(m.group(2));
            else if (open.isEmpty() || !open.pop().equals(m.group(2))) return false;
            i = m.end();
        }
        return open.isEmpty();
    }

    private static boolean validLabel(String label) {
        return label != null && label.length() <= 32 && label.equals(label.trim()) && label.matches("[ -~&&[^<>&]]+");
    }

    private static boolean in(String s, String... options) {
        return Arrays.asList(options).contains(s);
    }

    private static int num(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    private static long blocks(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return -1; }
    }

    private static long hex(String s) {
        try { return Long.parseLong(s, 16); } catch (NumberFormatException e) { return -1; }
    }

    private static String na(int i) {
        return i < 0 ? "N/A" : String.valueOf(i);
    }

    /** Capacity text: one decimal place, GB (2^30 bytes), MB below 1 GB. */
    private static String cap(long blocks) {
        return blocks >= GB ? String.format(Locale.ROOT, "%.1f GB", blocks / (double) GB)
            : String.format(Locale.ROOT, "%.1f MB", blocks / 2048.0);
    }

    /** Printable ASCII only, for text echoed back to the client. */
    private static String ascii(String s) {
        return s == null ? "" : s.replaceAll("[^ -~\\t\\r\\n]", "?");
    }

    public static void main(String[] args) throws Exception {
        int port = 4242, taskSeconds = 30;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--task-seconds")) taskSeconds = Integer.parseInt(args[i + 1]);
        }
        IoctlServer server = new IoctlServer(port, taskSeconds);
        server.start();
        System.out.println("IoctlServer listening on 0.0.0.0:" + port + " (task-seconds " + taskSeconds + ")");
        Thread.sleep(Long.MAX_VALUE);
    }
}
