/*
 * Reads and writes an IqCmd as XML through XStream, keeping its type and id as root attributes.
 * Reading turns each query child into a namespace, an optional param, plain action fields gathered
 * into one ExeActionElement, and target elements handed to per-kind converters through the
 * unmarshalling context. Writing adds a child element only for response and error commands. A
 * response writes its action fields and then every target, using the converter its namespace
 * selects. Per-kind converters come from converMgr, which creates each one on first use and reuses
 * it in both directions.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.cmd.impl.CmdType;
import com.cydalin.mobilego.daemon.cmd.impl.ErrorElement;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.IqCmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.cmd.impl.ResponseElement;
import com.cydalin.mobilego.daemon.cmd.target.TargetType;
import com.cydalin.mobilego.daemon.target.IFile;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.android.struct.TCallLog;
import com.cydalin.mobilego.daemon.target.android.struct.TMediaScannerItem;
import com.cydalin.mobilego.daemon.util.TLog;

import java.util.ArrayList;
import java.util.List;

/**
 * IQ包转换器
 * 
 */
public class IqCmdConverter extends BaseConverter {

    /**
     * Holds the lazily built per-kind converters for this instance, so one converter object per
     * kind serves every command this IqCmdConverter reads or writes.
     */
    private ConverterMgr converMgr = new ConverterMgr();

    /**
     * Casts source to IqCmd, so any other object fails with ClassCastException. Command types
     * other than response or error produce an element with just the type and id attributes. The
     * closing log line calls getNS().getTargetType(), so every command passed here must carry a
     * non-null NS element, whatever its type.
     */
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        IqCmd cmd = (IqCmd) source;
        writer.addAttribute("type", cmd.getType().name());
        writer.addAttribute("id", cmd.getId());
        if (cmd.getType() == CmdType.response) {
            // The response subtree is written while holding the writer's monitor, and
            // createResponse is itself synchronized on this converter, so a response takes the
            // writer lock first and then the converter lock.
            synchronized (writer) {
                createResponse((ResponseElement) cmd.getNS(), writer, context);
            }

        }
        if (cmd.getType() == CmdType.error) {
            createError((ErrorElement) cmd.getNS(), writer, context);
        }
        TLog.d("reponse: iqcmd->id=" + cmd.getId() + " ns=" + cmd.getNS().getTargetType());
    }

    /**
     * Builds a fresh IqCmd from the current element; the type attribute goes to setType as a raw
     * string, and an absent attribute arrives as null. Children other than query are stepped into
     * and out of without being read.
     */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        IqCmd cmd = new IqCmd();
        cmd.setType(reader.getAttribute("type"));
        cmd.setId(reader.getAttribute("id"));

        // One QueryElement and one ExeActionElement serve every query child. With two query
        // children, the second one's ns and param overwrite the first, and action fields from both
        // land in the same ExeActionElement, with later values winning.
        QueryElement query = new QueryElement();
        ExeActionElement exeAction = new ExeActionElement();

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if ("query".equals(reader.getNodeName())) {
                query.setTargetType(reader.getAttribute("ns"));
                String param = reader.getAttribute("param");
                // Copied only when the attribute exists, so a missing param leaves the
                // QueryElement's own default.
                if (param != null) {
                    query.setParam(param);
                }

                // Created on the first converted target, so a query without targets never gets an
                // empty array. It is local to each query child, so a later query that has targets
                // replaces an earlier one's instead of merging with it.
                List<ITarget> targets = null;
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    String name = reader.getNodeName();
                    // Action fields match exact, case-sensitive element names and store the
                    // element's text; a repeated element keeps its last value. They reach the
                    // command only if an action element was also seen.
                    if ("action".equals(name)) {
                        exeAction.setExeAction(reader.getValue());

                    } else if ("path".equals(name)) {
                        exeAction.setPath(reader.getValue());
                    } else if ("length".equals(name)) {
                        exeAction.setLength(reader.getValue());
                    } else if ("port".equals(name)) {
                        exeAction.setPort(reader.getValue());
                    } else if ("newname".equals(name)) {
                        exeAction.setNewName(reader.getValue());
                    } else if ("isdir".equals(name)) {
                        exeAction.setIsDir(reader.getValue());
                    } else if ("operation".equals(name)) {
                        exeAction.setOperation(reader.getValue());
                    } else if ("issystem".equals(name)) {
                        // Boolean.valueOf gives true only for the text true in any letter case;
                        // any other text gives false.
                        exeAction.setHasSystem(Boolean.valueOf(reader.getValue()));
                    } else if ("haschild".equals(name)) {
                        exeAction.setHasChild(reader.getValue());
                    } else if ("searchvalue".equals(name)) {
                        exeAction.setSearchValue(reader.getValue());
                    } else if ("uid".equals(name)) {
                        exeAction.setUid(reader.getValue());
                    } else if ("option".equals(name)) {
                        exeAction.setOption(reader.getValue());
                    } else if ("mediatype".equals(name)) {
                        exeAction.setMediaType(reader.getValue());
                    } else if ("mediaid".equals(name)) {
                        exeAction.setMediaId(reader.getValue());
                    } else if ("height".equals(name)){
                        exeAction.setThumbnailScaleHeight(reader.getValue());
                    } else if ("width".equals(name)){
                        exeAction.setThumbnailScaleWidth(reader.getValue());
                    } else {
                        // Any other name is tried as a target. The reader is still on that
                        // element, and convertAnother with a null parent passes it to the given
                        // converter for the named class, which reads the element's children
                        // itself.
                        ITarget convert = null;

                        if ("contact".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TRawContact.class,
                                    converMgr.contact());
                        } else if ("contactgroup".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TContactGroup.class,
                                    converMgr.contactGroup());
                        } else if ("sms".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TSMS.class, converMgr.sms());
                        } else if ("thread".equals(name)) {
                            // thread reuses the SMS converter but asks for SmsThread; event and
                            // calendar both yield CalendarEvent through one calendar converter;
                            // filestream and file both yield IFile through different converters.
                            convert = (ITarget) context.convertAnother(null, ITarget.SmsThread.class, converMgr.sms());
                        } else if ("playlist".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TPlaylist.class,
                                    converMgr.playlist());
                        } else if ("event".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.CalendarEvent.class,
                                    converMgr.calendar());
                        } else if ("calendar".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.CalendarEvent.class,
                                    converMgr.calendar());
                        } else if ("datamember".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TDataMember.class,
                                    converMgr.dataMember());
                        } else if ("notify".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TNotify.class,
                                    converMgr.notifyInfo());
                        } else if ("installedappinfo".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TInstalledAppInfo.class,
                                    converMgr.installedApp());
                        } else if ("ftp".equals(name)) {
                            // ftp, soundsetting and mediascanner elements each get a new converter
                            // instead of a cached one.
                            convert = (ITarget) context.convertAnother(null, ITarget.TFtp.class, new FtpConverter());
                        } else if ("calllog".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, TCallLog.class, converMgr.calllog());
                        } else if ("pcinfo".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.PCInfo.class, converMgr.pcInfo());
                        } else if ("call".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TCall.class, converMgr.call());
                        } else if ("filestream".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, IFile.class, converMgr.fileOffset());
                        } else if ("file".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, IFile.class, converMgr.fileCvt());
                        } else if ("wallpaper".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TWallPaper.class,
                                    converMgr.wallPaper());
                        } else if ("video".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TVideo.class, converMgr.video());
                        } else if ("audio".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TAudio.class, converMgr.audio());
                        } else if ("image".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TImage.class, converMgr.image());
                        } else if ("soundsetting".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TSoundsetting.class,
                                    new SoundsettingConverter());
                        } else if ("mediascanner".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, TMediaScannerItem.class,
                                    new MediaScannerItemConverter());
                        } else if ("ime".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TImeInfo.class, converMgr.ime());
                        } else if ("mirror".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TMirrorInfo.class,
                                    converMgr.mirror());
                        } else if("bookmark".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TBookmark.class,converMgr.bookmark());
                        } else if("alarmclock".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TAlarmClock.class, converMgr.alarmClock());
                        } else if ("blocked".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TBlocked.class, converMgr.blocked());
                        } else if ("location".equals(name)) {
                            convert = (ITarget) context.convertAnother(null, ITarget.TLocation.class, converMgr.location());
                        }

                        // A name matching no branch, or a converter returning null, adds nothing.
                        // Targets keep document order, e.g. contact, sms, contact gives a
                        // three-element array in that order.
                        if (convert != null) {
                            if (targets == null) {
                                targets = new ArrayList<ITarget>();
                            }
                            targets.add(convert);
                        }
                    }
                    // Balances the inner moveDown on every branch, skipped ones included; a target
                    // converter must return the reader at the depth it got it, so that this step
                    // lands back at the query level.
                    reader.moveUp();
                }

                if (targets != null) {
                    query.setTargets(targets.toArray(new ITarget[0]));
                }
            }
            reader.moveUp();
        } // end while
        // The query becomes the NS even with no query child in the input, so the result always has
        // a non-null NS for the log line below.
        cmd.setNS(query);
        // Attached only when an action child was seen; path, length or other fields sent without
        // an action are dropped.
        if (exeAction.getExeAction() != null) {
            query.setExeActionElement(exeAction);
        }
        TLog.d("receive: iqcmd->id=" + cmd.getId() + " ns=" + cmd.getNS().getTargetType());
        return cmd;
    }

    @Override
    public boolean canConvert(Class clzss) {
        // Matches the IqCmd class exactly, so subclasses are not claimed.
        if (clzss == IqCmd.class) {
            return true;
        }
        return false;
    }

    /**
     * Negative numbers mean absent: length, both process values, both count values and rootRes are
     * written when zero or above, while port must be above zero. For example, length 0 is written
     * as a length element with text 0, but port 0 is left out.
     */
    private void createExeActionElement(ExeActionElement eae, HierarchicalStreamWriter writer) {
        if (eae.getLength() >= 0) {
            writer.startNode("length");
            // size is added before setValue because the writer accepts attributes only before the
            // element's value.
            if (eae.getSize() != null) {
                writer.addAttribute("size", String.valueOf(eae.getSize()));
            }
            writer.setValue(String.valueOf(eae.getLength()));
            writer.endNode();
        }
        if (eae.getProcess() >= 0) {
            // The file process and stream count are wrapped in file and filestream elements, and
            // rootRes becomes myroot inside deviceinfo. appProcess and browserCount go straight
            // under the response as bare process and count, so one response can hold both forms.
            writer.startNode("file");
            insertNode("process", eae.getProcess(), writer);
            writer.endNode();
        }
        if (eae.getCount() >= 0) {
            writer.startNode("filestream");
            insertNode("count", eae.getCount(), writer);
            writer.endNode();
        }
        if(eae.getRootRes() >= 0){
            writer.startNode("deviceinfo");
            insertNode("myroot", eae.getRootRes(), writer);
            writer.endNode();
        }
        // newname, md5, unmarket, isrunning, exist and retcode are passed to insertNode unchecked;
        // what is written for their values is up to insertNode.
        insertNode("newname", eae.getNewName(), writer);
        int port = eae.getPort();
        if (port > 0) {
            insertNode("port", String.valueOf(port), writer);
        }
        if (eae.getAppProcess() >= 0) {
            insertNode("process", eae.getAppProcess(), writer);
        }
        if(eae.getBrowserCount() >= 0){
            insertNode("count", eae.getBrowserCount(),writer);
        }
        insertNode("md5",eae.md5,writer);
        insertNode("unmarket", eae.getAllowUnMarket(), writer);
        insertNode("isrunning", eae.isRunning(), writer);
        insertNode("exist", eae.getAppExist(), writer);
        
        insertNode("retcode",eae.retCode, writer);
    }

    /**
     * Writes the namespace name, a param attribute only when it is non-empty, the action fields
     * and then the targets. It runs synchronized on this converter, which also orders its
     * converMgr calls against other marshal calls on the same instance.
     */
    private synchronized void createResponse(ResponseElement respInfo, HierarchicalStreamWriter writer,
            MarshallingContext context) {
        // Any exception inside, such as a null target type, is printed and swallowed. The response
        // element is still closed after the catch, so the writer's nesting stays balanced even if
        // the response is only partly filled.
        try {
            writer.startNode("response");

            TargetType tarType = respInfo.getTargetType();
            writer.addAttribute("ns", tarType.name());
            String param = respInfo.getParam();
            if (param != null && param.length() > 0) {
                writer.addAttribute("param", param);
            }

            ExeActionElement eae = respInfo.getExeActionElement();
            if (eae != null) {
                createExeActionElement(eae, writer);
            }

            ITarget[] targets = respInfo.getTargets();
            // With no targets, the element is closed here and the method returns, skipping the
            // closing call after the catch, so endNode runs exactly once.
            if (targets == null || targets.length == 0) {
                writer.endNode();
                return;
            }

            // deviceinfo and soundsetting write only the first target, each through a new
            // converter; neither has a switch case below, so their other targets are not written.
            if (tarType == TargetType.deviceinfo) {
                context.convertAnother(targets[0], new DeviceInfoConverter());
            }
            if (tarType == TargetType.soundsetting) {
                context.convertAnother(targets[0], new SoundsettingConverter());
            }

            BaseConverter converter = null;
            // Picks one converter for the whole array, so the targets are expected to be of the
            // namespace's kind. thread and sms share a converter, as do event and calendar.
            // Namespaces without a case leave converter null and write no targets.
            switch (tarType) {
                case contact:
                    converter = converMgr.contact();
                    break;
                case contactgroup:
                    converter = converMgr.contactGroup();
                    break;
                case account:
                    converter = converMgr.account();
                    break;
                case thread:
                case sms:
                    converter = converMgr.sms();
                    break;
                case calllog:
                    converter = converMgr.calllog();
                    break;
                case call:
                    converter = converMgr.call();
                    break;

                case wallpaper:
                    converter = converMgr.wallPaper();
                    break;

                case filestream:
                    converter = converMgr.fileOffset();
                    break;

                case playlist:
                    converter = converMgr.playlist();
                    break;
                case event:
                case calendar:
                    converter = converMgr.calendar();
                    break;
                case datamember:
                    converter = converMgr.dataMember();
                    break;
                case notify:
                    converter = converMgr.notifyInfo();
                    break;
                case installedappinfo:
                    converter = converMgr.installedApp();
                    break;
                case ftp:
                    // ftp, daemon, daemonroot, storageinfo and mediascanner get a new converter
                    // per response rather than a cached one.
                    converter = new FtpConverter();
                    break;
                case file:
                    converter = converMgr.fileCvt();
                    break;

                case image:
                    converter = converMgr.image();
                    break;

                case audio:
                    converter = converMgr.audio();
                    break;

                case video:
                    converter = converMgr.video();
                    break;
                case pcinfo:
                    converter = converMgr.pcInfo();
                    break;
                case daemon:
                    converter = new DaemonConverter();
                    break;
                case daemonroot:
                    converter = new DaemonRootConverter();
                    break;
                case storageinfo:
                    converter = new StorageInfoConverter();
                    break;
                case mediascanner:
                    converter = new MediaScannerItemConverter();
                    break;

                case mobilegoime:
                    converter = converMgr.ime();
                    break;
                case mirror:
                    converter = converMgr.mirror();
                    break;
                case bookmark:
                    converter = converMgr.bookmark();
                    break;
                case alarmclock:
                    converter = converMgr.alarmClock();
                    break;
                case blocked:
                    converter = converMgr.blocked();
                    break;
                case location:
                    converter = converMgr.location();
                    break;
                default:
                    break;
            }
            if (converter != null) {
                // Targets are written in array order while the response element is still open, so
                // each becomes its child.
                for (ITarget target : targets) {
                    context.convertAnother(target, converter);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        writer.endNode();
    }

    /**
     * The ns and code attributes and the text content are each written only when non-null, so an
     * error with none of them is an empty error element. The attributes come before the text, as
     * the writer requires.
     */
    private void createError(ErrorElement error, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.startNode("error");

        TargetType tarType = error.getTargetType();
        if (tarType != null) {
            writer.addAttribute("ns", tarType.name());
        }
        String code = error.getCode();
        if (code != null) {
            writer.addAttribute("code", code);
        }
        String msg = error.getContent();
        if (msg != null) {
            writer.setValue(msg);
        }
        writer.endNode();
    }

    /**
     * Caches one converter per kind: each getter builds its converter on the first call and
     * returns that same instance afterwards. The getters take no lock of their own; calls from
     * createResponse run under its lock on the outer converter, while calls from unmarshal do not.
     */
    private class ConverterMgr {
        private ContactConverter nContactConverter;
        private SMSConverter nSMSConverter;
        private CalllogConverter nCalllogConverter;
        private PcInfoConverter nPcInfoConverter;
        private WallPaperConverter nWallPaperConverter;
        private CallConverter nCallConverter;
        private ContactGroupConverter nContactGroupConverter;
        private PlaylistConverter nPlaylistConverter;
        private CalendarConverter nCalendarConverter;
        private FileOffsetConverter nFileOffset;
        private DataMemberConverter nDataMemberConverter;
        private NotifyConverter notifyConverter;
        private InstalledAppInfoConverter nInstalledAppInfoConverter;
        private FileConverter fileConverter;
        private AccountConverter nAccountConverter;
        private ImageConverter nImageConverter;
        private VideoConverter nVideoConverter;
        private AudioConverter nAudioConverter;
        private ImeSetConverter mImeConverter;
        private MirrorConverter mMirrorConverter;
        private BookmarkConverter bookmarkConverter;
        private AlarmClockConverter alarmClockConverter;
        private BlockedConverter blockedConverter;
        private LocationConverter locationConverter;

        /**
         * The null check means the constructor runs at most once per IqCmdConverter, and contact
         * reading and writing share the instance.
         */
        private ContactConverter contact() {
            if (nContactConverter == null) {
                nContactConverter = new ContactConverter();
            }
            return nContactConverter;
        }

        private ContactGroupConverter contactGroup() {
            if (nContactGroupConverter == null) {
                nContactGroupConverter = new ContactGroupConverter();
            }
            return nContactGroupConverter;
        }

        private SMSConverter sms() {
            if (nSMSConverter == null) {
                nSMSConverter = new SMSConverter();
            }
            return nSMSConverter;
        }

        private CalllogConverter calllog() {
            if (nCalllogConverter == null) {
                nCalllogConverter = new CalllogConverter();
            }
            return nCalllogConverter;
        }

        private PcInfoConverter pcInfo() {
            if (nPcInfoConverter == null) {
                nPcInfoConverter = new PcInfoConverter();
            }
            return nPcInfoConverter;
        }

        private CallConverter call() {
            if (nCallConverter == null) {
                nCallConverter = new CallConverter();
            }
            return nCallConverter;
        }

        private WallPaperConverter wallPaper() {
            if (nWallPaperConverter == null) {
                nWallPaperConverter = new WallPaperConverter();
            }
            return nWallPaperConverter;
        }

        private FileConverter fileCvt() {
            if (fileConverter == null) {
                fileConverter = new FileConverter();
            }

            return fileConverter;
        }

        private FileOffsetConverter fileOffset() {
            if (nFileOffset == null) {
                nFileOffset = new FileOffsetConverter();
            }
            return nFileOffset;
        }

        private PlaylistConverter playlist() {
            if (nPlaylistConverter == null) {
                nPlaylistConverter = new PlaylistConverter();
            }
            return nPlaylistConverter;
        }

        private CalendarConverter calendar() {
            if (nCalendarConverter == null) {
                nCalendarConverter = new CalendarConverter();
            }
            return nCalendarConverter;
        }

        private DataMemberConverter dataMember() {
            if (nDataMemberConverter == null) {
                nDataMemberConverter = new DataMemberConverter();
            }
            return nDataMemberConverter;
        }

        private NotifyConverter notifyInfo() {
            if (notifyConverter == null) {
                notifyConverter = new NotifyConverter();
            }

            return notifyConverter;
        }

        private InstalledAppInfoConverter installedApp() {
            if (nInstalledAppInfoConverter == null) {
                nInstalledAppInfoConverter = new InstalledAppInfoConverter();
            }
            return nInstalledAppInfoConverter;
        }

        private AccountConverter account() {
            if (nAccountConverter == null) {
                nAccountConverter = new AccountConverter();
            }
            return nAccountConverter;
        }

        private ImageConverter image() {
            if (nImageConverter == null) {
                nImageConverter = new ImageConverter();
            }
            return nImageConverter;
        }

        private AudioConverter audio() {
            if (nAudioConverter == null) {
                nAudioConverter = new AudioConverter();
            }
            return nAudioConverter;
        }

        private VideoConverter video() {
            if (nVideoConverter == null) {
                nVideoConverter = new VideoConverter();
            }
            return nVideoConverter;
        }

        private ImeSetConverter ime() {
            if (mImeConverter == null) {
                mImeConverter = new ImeSetConverter();
            }
            return mImeConverter;
        }
        private MirrorConverter mirror() {
            if(mMirrorConverter == null) {
                mMirrorConverter = new MirrorConverter();
            }
            
            return mMirrorConverter;
        }
        
        private BookmarkConverter bookmark() {
            if(bookmarkConverter == null) {
                bookmarkConverter = new BookmarkConverter();
            }
            
            return bookmarkConverter;
        }
        
        public AlarmClockConverter alarmClock() {
            if(alarmClockConverter == null) {
                alarmClockConverter = new AlarmClockConverter();
            }
            return alarmClockConverter;
        }
        
        public BlockedConverter blocked() {
            if (blockedConverter == null) {
                blockedConverter = new BlockedConverter();
            }

            return blockedConverter;
        }

        /**
         * Same create-on-first-use pattern; every location target this IqCmdConverter reads or
         * writes goes through this one instance.
         */
        public LocationConverter location() {
            if(locationConverter == null) {
                locationConverter = new LocationConverter();
            }
            return locationConverter;
        }
    }
}
