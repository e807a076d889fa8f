/*
 * Holds one of three viewer-data layouts, chosen by _level: level 1 describes a single viewer
 * (member, currency pair, room, session, viewing node and role, outright tenor, swap tenors and
 * swap specs), level 2 holds viewer counts by swap spec and by tenor, and level 3 holds a viewer
 * set plus a map from node to the ViewerData meant for that node. Each of the three formats
 * (Externalizable, the packed P packer and the DOM encode/decode pair) writes the level first and
 * then only that level's fields in a fixed order, so each reader must mirror its writer field for
 * field. equals, hashCode and toString likewise look only at the active level's fields, and the
 * hash is cached in a transient field. forSendingTo selects the per-node entry of a level-3 value.
 */
package com.tallero.ccypair;

import com.tallero.node.NodePK;
import com.tallero.node.RoutingRole;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.swap.SwapSpec;
import com.sydatro.map.ImmutableList;
import com.sydatro.map.ImmutableListPacker;
import com.sydatro.map.ImmutableLongTreeMap;
import com.sydatro.map.ImmutableLongTreeMapPacker;
import com.sydatro.map.ImmutableLongTreeSet;
import com.sydatro.map.LongIterator;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.HashSetPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.PrimitiveWrapperPacker;
import com.sydatro.nio.StringPacker;
import com.sydatro.nio.TreeMapPacker;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Immutable;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

public class ViewerData implements Immutable, WireCompatible, Externalizable, Packable, DOMCustomRecreatable
 {
    /**
     * The version UID comes from SerialVersionHelper rather than a literal, so the class's own
     * computation decides stream compatibility.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(ViewerData.class);

    /**
     * Selects which field group is populated: the three data constructors set 1, 2 or 3, and the
     * no-arg constructor leaves 0. For any level other than 1 to 3, every serializer writes only
     * the level, equals compares only the level, and toString prints EMPTY.
     */
    private int    _level;

    private String _memberName;
    private CurrencyPairPK _currencyPair;
    private RoomPK _room;
    private SessionRecordPK _sessionRecord;
    private NodePK _viewingNode;
    private RoutingRole _viewingRole;
    private String _outrightTenor;
    private ImmutableList<String> _swapTenorList;
    /**
     * Swap specs kept as long ids; toString rebuilds each one with new SwapSpec(long) to print it.
     */
    private ImmutableLongTreeSet  _swapSpecs;
    /**
     * Level-2 counts keyed by the same long swap-spec ids as _swapSpecs; toString decodes the keys
     * the same way.
     */
    private Map<Long,Integer> _viewerCountBySwapSpec;
    private Map<String,Integer> _viewerCountByTenor;
    /**
     * Level-3 map keyed by a node's getLockOrderMinor() value, which is the key forSendingTo looks
     * up.
     */
    private ImmutableLongTreeMap<ViewerData> _dataByPerspectiveNode;
    private Set<ViewerData> _viewers;

    /**
     * Cached hashCode result; 0 means not yet computed. It is transient so it is never serialized,
     * and readExternal clears it after replacing the fields. A genuinely zero hash is simply
     * recomputed on every call.
     */
    private transient int _hash;



    /**
     * Required by Externalizable and used before readExternal fills the object; until then the
     * level is 0 and all fields are null.
     */
    public ViewerData()
     {
     }

    /**
     * Level-1 constructor; the list and set arguments are stored as given, not copied.
     */
    public ViewerData(String memberName, CurrencyPairPK currencyPair,
                      RoomPK room, SessionRecordPK sessionRecord,
                      NodePK viewingNode, RoutingRole viewingRole, String outrightTenor,
                      ImmutableList<String> swapTenorList, ImmutableLongTreeSet swapSpecs)
     {
        _level = 1;
        _memberName = memberName;
        _currencyPair = currencyPair;
        _room = room;
        _sessionRecord = sessionRecord;
        _viewingNode = viewingNode;
        _viewingRole = viewingRole;
        _outrightTenor = outrightTenor;
        _swapTenorList = swapTenorList;
        _swapSpecs = swapSpecs;
     }

    /**
     * Level-2 constructor; the maps are stored as given, so later changes by the caller show
     * through and could leave the cached hash stale.
     */
    public ViewerData(Map<Long,Integer> viewerCountBySwapSpec,
                      Map<String,Integer> viewerCountByTenor)
     {
        _level = 2;
        _viewerCountBySwapSpec = viewerCountBySwapSpec;
        _viewerCountByTenor = viewerCountByTenor;
     }

    /**
     * Level-3 constructor; the viewers set and per-node map are stored as given.
     */
    public ViewerData(Set<ViewerData> viewers,
                      ImmutableLongTreeMap<ViewerData> dataByPerspectiveNode)
     {
        _level = 3;
        _viewers = viewers;
        _dataByPerspectiveNode = dataByPerspectiveNode;
     }

    /**
     * Looks up the level-3 entry under the node's getLockOrderMinor() key. It returns null when
     * this is not a level-3 value (the map is null) or when the node has no entry; node is
     * dereferenced only when the map exists.
     */
    public ViewerData forSendingTo(NodePK node)
     {
        return _dataByPerspectiveNode==null? null : _dataByPerspectiveNode.get(node.getLockOrderMinor());
     }

  ////////////////////////

    public int getLevel()
     {
        return _level;
     }

    public String getMemberName()
     {
        return _memberName;
     }

    public CurrencyPairPK getCurrencyPair()
     {
        return _currencyPair;
     }

    public RoomPK getRoom()
     {
        return _room;
     }

    public SessionRecordPK getSessionRecord()
     {
        return _sessionRecord;
     }

    public NodePK getViewingNode()
     {
        return _viewingNode;
     }

    public RoutingRole getViewingRole()
     {
        return _viewingRole;
     }

    public String getOutrightTenor()
     {
        return _outrightTenor;
     }

    public ImmutableList<String> getSwapTenorList()
     {
        return _swapTenorList;
     }

    public ImmutableLongTreeSet getSwapSpecs()
     {
        return _swapSpecs;
     }

    public Map<Long,Integer> getViewerCountBySwapSpec()
     {
        return _viewerCountBySwapSpec;
     }

    public Map<String,Integer> getViewerCountByTenor()
     {
        return _viewerCountByTenor;
     }

    public Set<ViewerData> getViewers()
     {
        return _viewers;
     }

    public ImmutableLongTreeMap<ViewerData> getDataByPerspectiveNode()
     {
        return _dataByPerspectiveNode;
     }

  ////////////////////////////////////////////////////////////////////

    public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
     {
        // The level is read first because it decides which fields follow; each case reads exactly
        // what the same case in writeExternal writes, in the same order.
        _level = IOUtil.readPackedInt(input);
        switch (_level)
         {
            case 1 :
                _memberName = IOUtil.readPackedString(input);
                _currencyPair = (CurrencyPairPK) IOUtil.readObject(input);
                _room = (RoomPK) IOUtil.readObject(input);
                _sessionRecord = (SessionRecordPK) IOUtil.readObject(input);
                _viewingNode = (NodePK) IOUtil.readObject(input);
                // A negative code stands for a null role, matching the -1 that writeExternal
                // writes for null.
                int roleCode = IOUtil.readPackedInt(input);
                _viewingRole = (roleCode<0)? null : RoutingRole.valueOf(roleCode);
                _outrightTenor = (String) IOUtil.readObject(input);
                _swapTenorList = (ImmutableList<String>) IOUtil.readObject(input);
                _swapSpecs = (ImmutableLongTreeSet) IOUtil.readObject(input);
                break;
            case 2 :
                _viewerCountBySwapSpec = (Map<Long,Integer>) IOUtil.readObject(input);
                _viewerCountByTenor = (Map<String,Integer>) IOUtil.readObject(input);
                break;
            case 3 :
                _dataByPerspectiveNode = (ImmutableLongTreeMap<ViewerData>) IOUtil.readObject(input);
                _viewers = (Set<ViewerData>) IOUtil.readObject(input);
                break;
            default : break;
         }
        // The fields were just replaced, so any hash cached earlier on this instance would no
        // longer match them.
        _hash = 0;  // reset
     }

    public void writeExternal(ObjectOutput output)
    throws IOException
     {
        // The level goes first so readExternal can pick the matching case; any change to a case's
        // order here must be repeated there.
        IOUtil.writePackedInt(output, _level);
        switch (_level)
         {
            case 1 :
                IOUtil.writePackedString(output, _memberName);
                IOUtil.writeObject(output, _currencyPair);
                IOUtil.writeObject(output, _room);
                IOUtil.writeObject(output, _sessionRecord);
                IOUtil.writeObject(output, _viewingNode);
                // Null roles are encoded as -1 because the role is sent as a packed int code
                // rather than an object.
                IOUtil.writePackedInt(output, (_viewingRole==null)? -1 : _viewingRole.intValue());
                IOUtil.writeObject(output, _outrightTenor);
                IOUtil.writeObject(output, _swapTenorList);
                IOUtil.writeObject(output, _swapSpecs);
                break;
            case 2 :
                IOUtil.writeObject(output, _viewerCountBySwapSpec);
                IOUtil.writeObject(output, _viewerCountByTenor);
                break;
            case 3 :
                IOUtil.writeObject(output, _dataByPerspectiveNode);
                IOUtil.writeObject(output, _viewers);
                break;
            default : break;
         }
     }

    // implements Packable

    public static final P PACKER = new P();

    /**
     * Packers for the level-1 list and the level-2 and level-3 collections, shared by the packed
     * constructor and writePacked. Static fields initialize in declaration order, so PACKER must
     * stay declared above the level-3 packers, which receive it; moved below, they would be given
     * null.
     */
    private static final Packer stringListPacker = new ImmutableListPacker(StringPacker.INSTANCE, true);
    private static final Packer intByStringTreeMapPacker = new TreeMapPacker(StringPacker.INSTANCE, false, PrimitiveWrapperPacker.INTEGER_PACKER, false);
    private static final Packer intByLongTreeMapPacker = new TreeMapPacker(PrimitiveWrapperPacker.LONG_PACKER, false, PrimitiveWrapperPacker.INTEGER_PACKER, false);
    private static final Packer dataByNodePackerWithSharing = new ImmutableLongTreeMapPacker(PACKER, true);
    private static final Packer dataSetPackerWithoutSharing = new HashSetPacker(PACKER, false);


    /**
     * Packed-format counterpart of readExternal: it reads the level as a plain int, then each
     * field through its type's packer in the same order writePacked uses. The role comes through
     * RoutingRole.PACKER, not the -1 code. _hash needs no reset because the object is new.
     */
    ViewerData(PackedDataSource input)
    throws IOException, ClassNotFoundException
     {
        _level = input.readInt();
        switch (_level)
         {
            case 1 :
                _memberName = (String) StringPacker.INSTANCE.readPacked(input);
                _currencyPair = (CurrencyPairPK) CurrencyPairPK.PACKER.readPacked(input);
                _room = (RoomPK) RoomPK.PACKER.readPacked(input);
                _sessionRecord = (SessionRecordPK) SessionRecordPK.PACKER.readPacked(input);
                _viewingNode = (NodePK) NodePK.PACKER.readPacked(input);
                _viewingRole = (RoutingRole) RoutingRole.PACKER.readPacked(input);
                _outrightTenor = (String) StringPacker.INSTANCE.readPacked(input);
                _swapTenorList = (ImmutableList<String>) stringListPacker.readPacked(input);
                _swapSpecs = (ImmutableLongTreeSet) ImmutableLongTreeSet.PACKER.readPacked(input);
                break;
            case 2 :
                _viewerCountBySwapSpec = (Map<Long,Integer>) intByLongTreeMapPacker.readPacked(input);
                _viewerCountByTenor = (Map<String,Integer>) intByStringTreeMapPacker.readPacked(input);
                break;
            case 3 :
                _dataByPerspectiveNode = (ImmutableLongTreeMap<ViewerData>) dataByNodePackerWithSharing.readPacked(input);
                _viewers = (Set<ViewerData>) dataSetPackerWithoutSharing.readPacked(input);
                break;
            default : break;
         }
     }

    /**
     * Called only by P.writePacked after it has written the non-null marker; the field order per
     * level must match the packed constructor.
     */
    void writePacked(PackedDataSink output) throws IOException
     {
        output.writeInt(_level);
        switch (_level)
         {
            case 1 :
                StringPacker.INSTANCE.writePacked(output, _memberName);
                CurrencyPairPK.PACKER.writePacked(output, _currencyPair);
                RoomPK.PACKER.writePacked(output, _room);
                SessionRecordPK.PACKER.writePacked(output, _sessionRecord);
                NodePK.PACKER.writePacked(output, _viewingNode);
                RoutingRole.PACKER.writePacked(output, _viewingRole);
                StringPacker.INSTANCE.writePacked(output, _outrightTenor);
                stringListPacker.writePacked(output, _swapTenorList);
                ImmutableLongTreeSet.PACKER.writePacked(output, _swapSpecs);
                break;
            case 2 :
                intByLongTreeMapPacker.writePacked(output, _viewerCountBySwapSpec);
                intByStringTreeMapPacker.writePacked(output, _viewerCountByTenor);
                break;
            case 3 :
                dataByNodePackerWithSharing.writePacked(output, _dataByPerspectiveNode);
                dataSetPackerWithoutSharing.writePacked(output, _viewers);
                break;
            default : break;
         }
     }

    /**
     * Every instance returns the one shared stateless PACKER.
     */
    public Packer getPacker()
     {
        return PACKER;
     }

    /**
     * Frames each value with a presence boolean: null is written as false alone and read back as
     * null, otherwise true is followed by the level and fields.
     */
    public static class P extends AbstractPacker
     {
        public Object readPacked(PackedDataSource input)
        throws IOException, ClassNotFoundException
         {
            boolean notNull = input.readBoolean();
            return notNull? new ViewerData(input) : null;
         }

        public void writePacked(PackedDataSink output, Object object)
        throws IOException
         {
            if (object == null)
             {
                output.writeBoolean(false);
             }
            else
             {
                output.writeBoolean(true);
                ((ViewerData) object).writePacked(output);
             }
         }
     }

  /////////////////////////////////////////////////////////////////////

    public String toString()
     {
        // The output depends on the level; levels 1 to 3 assume their own collections are non-null
        // and throw NullPointerException otherwise.
        StringBuilder sb = new StringBuilder(400);
        switch (_level)
         {
            case 1 :
                sb.append("ViewerData{ ");
                sb.append(_viewingNode).append(' ').append(_viewingRole);
                {
                // Each swap-spec id is turned back into a SwapSpec so it can print as SPOT or in
                // its string form.
                LongIterator it = _swapSpecs.iterator();
                while (it.hasNext())
                 {
                    sb.append(' ');
                    SwapSpec swapSpec = new SwapSpec(it.next());
                    sb.append(swapSpec.isSpot()? "SPOT" : swapSpec.getStringForm());
                 }
                sb.append(" }");
                }
                break;
            case 2 :
               { sb.append("Level2Data{");
                // Iterates the map in its own order, which for a TreeMap is ascending by swap-spec
                // id.
                for (Map.Entry<Long,Integer> entry : _viewerCountBySwapSpec.entrySet())
                 {
                    sb.append(' ');
                    SwapSpec swapSpec = new SwapSpec(entry.getKey().longValue());
                    sb.append(swapSpec.isSpot()? "SPOT" : swapSpec.getStringForm());
                    sb.append('=').append(entry.getValue());
                 }
                sb.append(" |");
                for (Map.Entry<String,Integer> entry : _viewerCountByTenor.entrySet())
                 {
                    sb.append(' ').append(entry.getKey());
                    sb.append('=').append(entry.getValue());
                 }
                sb.append(" }");
               }
                break;
            case 3 : // prints each distinct data with the number of nodes that see it
               { sb.append("Level3Data{ viewers[").append(_viewers.size()).append("]");
                // LinkedHashMap keeps first-seen order, and equal ViewerData values (by
                // equals/hashCode) share one counter. For example, three nodes mapped to A, B, A
                // give "2-nodes-see:A 1-nodes-see:B".
                Map<ViewerData, Integer> dataCounts = new LinkedHashMap<ViewerData, Integer>();
                for (ViewerData vdata : _dataByPerspectiveNode.values())
                 {
                    Integer count = dataCounts.get(vdata);
                    dataCounts.put(vdata, (count==null)? 1 : Integer.valueOf(count.intValue()+1));
                 }
                for (Map.Entry<ViewerData,Integer> entry : dataCounts.entrySet())
                  sb.append(" ").append(entry.getValue()).append("-nodes-see:").append(entry.getKey());
                sb.append(" }");
               }
                break;
            default:
                // Reached for level 0 (a no-arg instance not yet read) or any unknown level.
                sb.append("ViewerData{EMPTY}");
                break;
         }
        return sb.toString();
     }

    public boolean equals(Object obj)
     {
        if (this == obj) return true;
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof ViewerData)) return false;

	ViewerData other = (ViewerData) obj;
	// Values of different levels are never equal, even when both have all-null fields.
	if (_level != other._level)  return false;
	switch (_level)
	 {
            case 1 :
                // Member name, currency pair, room and swap specs are compared with a direct
                // equals call, so on this object they must be non-null at level 1; the remaining
                // fields use the null-tolerant checks below.
                if (!_memberName.equals(other._memberName)) return false;
                if (!_currencyPair.equals(other._currencyPair)) return false;
                if (!_room.equals(other._room)) return false;
                // Null-tolerant comparison: two nulls are equal, and null against non-null is
                // unequal.
                if (_sessionRecord != null)  { if (!_sessionRecord.equals(other._sessionRecord)) return false; }
                else if (other._sessionRecord != null) return false;
                if (_viewingNode != null)  { if (!_viewingNode.equals(other._viewingNode)) return false; }
                else if (other._viewingNode != null) return false;
                if (_viewingRole != null)  { if (!_viewingRole.equals(other._viewingRole)) return false; }
                else if (other._viewingRole != null) return false;
                if (_outrightTenor != null)  { if (!_outrightTenor.equals(other._outrightTenor)) return false; }
                else if (other._outrightTenor != null) return false;
                if (_swapTenorList != null)  { if (!_swapTenorList.equals(other._swapTenorList)) return false; }
                else if (other._swapTenorList != null) return false;
                if (!_swapSpecs.equals(other._swapSpecs)) return false;
                break;
            case 2 :
                // Map and set equality here comes from their own equals, so only contents count,
                // not implementation class.
                if (!_viewerCountBySwapSpec.equals(other._viewerCountBySwapSpec)) return false;
                if (!_viewerCountByTenor.equals(other._viewerCountByTenor)) return false;
                break;
            case 3 :
                if (!_dataByPerspectiveNode.equals(other._dataByPerspectiveNode)) return false;
                if (!_viewers.equals(other._viewers)) return false;
                break;
            default : break;
         }
	return true;
     }

    public int hashCode()
     {
        if (_hash == 0)  // computes only once
         {
            // Seeding with 100 plus the level keeps values of different levels apart even when
            // their fields hash alike; an unknown level hashes to just 100 plus the level.
            int h = 100 + _level;
	    switch (_level)
	     {
                case 1 :
                    // Folds the level-1 fields in the same order equals checks them, using 31 as
                    // the multiplier and 0 for each null-tolerant field. Fields equals treats as
                    // equal therefore always hash equally, which is what keeps equals and hashCode
                    // consistent.
                    h = 31*(31*(31*(31*(31*(31*(31*(31*(31*h + _memberName.hashCode()) + _currencyPair.hashCode()) + _room.hashCode()) + ((_sessionRecord==null)? 0 : _sessionRecord.hashCode())) + ((_viewingNode==null)? 0 : _viewingNode.hashCode())) + ((_viewingRole==null)? 0 : _viewingRole.hashCode())) + ((_outrightTenor==null)? 0 : _outrightTenor.hashCode())) + ((_swapTenorList==null)? 0 : _swapTenorList.hashCode())) + _swapSpecs.hashCode();
                    break;
                case 2 :
                    // Same 31-multiplier fold over the two count maps; changing either map after
                    // the first call leaves the cached value stale.
                    h = 31*(31*h + _viewerCountBySwapSpec.hashCode()) + _viewerCountByTenor.hashCode();
                    break;
                case 3 :
                    h = 31*(31*h + _dataByPerspectiveNode.hashCode()) + _viewers.hashCode();
                    break;
                default : break;
             }
	  // Written without synchronization; a race only means two threads may compute the same value.
	  _hash = h;
         }
	return _hash;
     }

  /////////////////////////////

    public static ViewerData decodeFromElement(DOMDecoder decoder,
                                               Element element,
                                               DOMDecoder.ElementList children)
     { return new ViewerData(decoder, element, children); }

    /**
     * The level comes from the "level" attribute and defaults to -1 when absent; -1 matches no
     * case, so every field stays null. Each child is taken out of the list by name as it is
     * consumed, and the names must match those encodeToElement writes.
     */
    ViewerData(DOMDecoder decoder,
               Element element,
               DOMDecoder.ElementList children)
     {
        _level = decoder.decodeIntAttributeFromBranch(element, "level", -1);
        switch (_level)
         {
            case 1 :
                _memberName = decoder.decodeString(children.remove("memberName"));
                _currencyPair = (CurrencyPairPK) decoder.decode(children.remove("currencyPair"), CurrencyPairPK.class);
                _room = (RoomPK) decoder.decode(children.remove("room"), RoomPK.class);
                _sessionRecord = (SessionRecordPK) decoder.decode(children.remove("sessionRecord"), SessionRecordPK.class);
                _viewingNode = (NodePK) decoder.decode(children.remove("viewingNode"), NodePK.class);
                _viewingRole = (RoutingRole) decoder.decode(children.remove("viewingRole"), RoutingRole.class);
                _outrightTenor = decoder.decodeString(children.remove("outrightTenor"));
                _swapTenorList = (ImmutableList<String>) decoder.decode(children.remove("swapTenorList"), ImmutableList.class);
                _swapSpecs = (ImmutableLongTreeSet) decoder.decode(children.remove("swapSpecs"), ImmutableLongTreeSet.class);
                break;
            case 2 :
                // Level-2 maps are decoded as TreeMap, the same class encodeToElement names, so
                // the keys come back sorted.
                _viewerCountBySwapSpec = (Map<Long,Integer>) decoder.decode(children.remove("viewerCountBySwapSpec"), TreeMap.class);
                _viewerCountByTenor = (Map<String,Integer>) decoder.decode(children.remove("viewerCountByTenor"), TreeMap.class);
                break;
            case 3 :
                _dataByPerspectiveNode = (ImmutableLongTreeMap<ViewerData>) decoder.decode(children.remove("dataByPerspectiveNode"), ImmutableLongTreeMap.class);
                // The viewer set is rebuilt as a HashSet, matching the class named when encoding.
                _viewers = (Set<ViewerData>) decoder.decode(children.remove("viewers"), HashSet.class);
                break;
            default : break;
         }
     }

    public void encodeToElement(DOMEncoder encoder, Element element)
     {
        // The level attribute is written first so the DOM constructor can choose the case before
        // reading any child.
        element.setAttribute("level", String.valueOf(_level));
        switch (_level)
         {
            case 1 :
                // One child element per level-1 field, named as the DOM constructor expects; null
                // fields are still passed to the encoder.
                element.appendChild(encoder.encodeString("memberName", _memberName));
                element.appendChild(encoder.encode("currencyPair", CurrencyPairPK.class, _currencyPair));
                element.appendChild(encoder.encode("room", RoomPK.class, _room));
                element.appendChild(encoder.encode("sessionRecord", SessionRecordPK.class, _sessionRecord));
                element.appendChild(encoder.encode("viewingNode", NodePK.class, _viewingNode));
                element.appendChild(encoder.encode("viewingRole", RoutingRole.class, _viewingRole));
                element.appendChild(encoder.encodeString("outrightTenor", _outrightTenor));
                element.appendChild(encoder.encode("swapTenorList", ImmutableList.class, _swapTenorList));
                element.appendChild(encoder.encode("swapSpecs", ImmutableLongTreeSet.class, _swapSpecs));
                break;
            case 2 :
                element.appendChild(encoder.encode("viewerCountBySwapSpec", TreeMap.class, _viewerCountBySwapSpec));
                element.appendChild(encoder.encode("viewerCountByTenor", TreeMap.class, _viewerCountByTenor));
                break;
            case 3 :
                element.appendChild(encoder.encode("dataByPerspectiveNode", ImmutableLongTreeMap.class, _dataByPerspectiveNode));
                element.appendChild(encoder.encode("viewers", HashSet.class, _viewers));
                break;
            default : break;
         }
     }

    public String defaultElementName()
     { return null; }

 }
