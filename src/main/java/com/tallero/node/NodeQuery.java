/*
 * Builds typed query constraints over Node objects: nineteen accessors in ACCESSORS each pair a
 * property name and type with a getter cast onto Node, and the static factory methods bind one of
 * them to a fresh NodeQuery inside a FieldConstrainer or one of its subclasses. An accessor's
 * position in ACCESSORS is its slot. Java serialization (through the Slot proxy) and the packed
 * wire form (through P) both send only that slot and look it up again on the receiving side, so
 * the same singleton accessor object comes back. The serialVersionUID mixes in the accessor hash
 * codes, so it changes whenever the property list changes.
 */
package com.tallero.node;

import com.tallero.alloc.PackedAllocationData;
import com.tallero.edge.EdgePKSet;
import com.tallero.house.HousePK;
import com.tallero.user.UserPKSet;
import com.sydatro.client.Query;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.map.ImmutableStringList;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.Day;
import com.sydatro.util.IOUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.WireCompatible;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Arrays;

public class NodeQuery
  extends Query
  {
  /**
   * Written ahead of each packed accessor as a format check; readPacked rejects any other leading
   * int except the separate null marker.
   */
  static final int PACKED_FORM_VERSION = 369381288;
  /**
   * Shared instance whose constant operation is set in the static block right after construction,
   * during class initialization.
   */
  public static final NodeQuery TRUE = new NodeQuery();

  static {
    TRUE.initConstantOp('1');
    }

  /**
   * Overrides the base factory so that instances made through it are NodeQuery, which agrees with
   * getMatchingClass.
   */
  protected Query newInstance()
    {
    return new NodeQuery();
    }

  /**
   * Queries built here test Node objects; every accessor getter casts its argument to Node, so
   * passing a non-Node object fails with ClassCastException.
   */
  public Class getMatchingClass()
    {
    return Node.class;
    }

  /**
   * Serialization proxy for an accessor. AbstractAccessor.writeReplace swaps each accessor for a
   * Slot holding its index, and readResolve swaps it back for the ACCESSORS entry at that index,
   * so deserialized queries share the existing accessor singletons rather than getting copies of
   * anonymous classes. A slot past the end of the array fails in readResolve with
   * ArrayIndexOutOfBoundsException.
   */
  public static class Slot
    implements WireCompatible,
               Externalizable
    {
    private static final long serialVersionUID = SerialVersionHelper.getUID(Slot.class);
    private int _slot;

    /**
     * Externalizable requires a public no-arg constructor; readExternal then fills _slot.
     */
    public Slot()
      {
      }

    public Slot(int i)
      {
      _slot = i;
      }

    protected Object readResolve()
      {
      return ACCESSORS[_slot];
      }

    public void readExternal(ObjectInput in)
      throws ClassNotFoundException, IOException
      {
      // Uses IOUtil's variable-length unsigned encoding, which must mirror writeExternal exactly.
      _slot = IOUtil.readPackedUnsignedInt(in);
      }

    public void writeExternal(ObjectOutput out)
      throws IOException
      {
      IOUtil.writePackedUnsignedInt(out, _slot);
      }

    }

  /**
   * Common state for every accessor; subclasses supply only getPropertyValue. The slot must equal
   * the entry's index in ACCESSORS, because both Slot and P resolve an accessor by indexing the
   * array with it.
   */
  private static abstract class AbstractAccessor
    implements Accessor,
               Serializable
    {
    private final int _slot;
    private final String _propertyName;
    private final Class _propertyType;
    /**
     * Acts only as a template and is built with a null query and a null accessor; getConstrainer
     * asks it for a new instance on each call.
     */
    private final FieldConstrainer _constrainerPrototype;

    protected AbstractAccessor(int slot,
                               String propertyName,
                               Class propertyType,
                               FieldConstrainer constrainer)
      {
      _slot = slot;
      _propertyName = propertyName;
      _propertyType = propertyType;
      _constrainerPrototype = constrainer;
      }

    public String getPropertyName()
      {
      return _propertyName;
      }

    public Class getPropertyType()
      {
      return _propertyType;
      }

    public FieldConstrainer getConstrainer()
      {
      // Dispatches through the prototype, so the constrainer's kind follows the prototype set in
      // ACCESSORS, and each call is bound to a fresh NodeQuery and to this accessor.
      return _constrainerPrototype.newInstance(new NodeQuery(),
                                               this);
      }

    public Object writeReplace()
      {
      // Java serialization calls this in place of writing the accessor itself; see Slot for the
      // way back.
      return new Slot(_slot);
      }

    public int hashCode()
      {
      // The hash is built only from the property name and the type's name. Java specifies the
      // String hash algorithm, so the value is the same in every JVM, and serialVersionUID below
      // is derived from these hashes. equals is not overridden, so equality stays identity.
      return (_propertyName.hashCode() * 37) ^ _propertyType.getName().hashCode();
      }

    /**
     * One stateless packer serves every accessor.
     */
    public static final P PACKER = new P();

    public Packer getPacker()
      {
      return PACKER;
      }

    public static class P
      extends AbstractPacker
      {

      public Object readPacked(PackedDataSource pds)
        throws IOException
        {
        // The first int tells a null accessor, a known format and corrupt input apart.
        int v = pds.readInt();
        // This is the null marker that writePacked writes for a null value.
        if (v == (-369381289)) {
          return null;
          }
        if (v == PACKED_FORM_VERSION) {
          // readByte is signed, so only slots 0 to 127 survive the round trip; the largest slot
          // here is 18, which fits.
          byte slot = pds.readByte();
          return ACCESSORS[slot];
          }
        // Any other leading int means the data was written in another format or is damaged.
        throw new StreamCorruptedException("expected version " + PACKED_FORM_VERSION + " got " + v);
        }

      public void writePacked(PackedDataSink pds,
                              Object v)
        throws IOException
        {
        if (v == null) {
          pds.writeInt((-369381289));
          return;
          }
        pds.writeInt(PACKED_FORM_VERSION);
        // The cast narrows the slot to one byte, and readPacked turns it back into an index into
        // ACCESSORS.
        pds.writeByte((byte) ((AbstractAccessor) v)._slot);
        }

      }

    }

  ///// Accessors /////
  public static final Accessor[] ACCESSORS =
  {
    new AbstractAccessor(0,
                         "PK",
                         NodePK.class,
                         new FieldConstrainer(null, null))
      {
      // Order matters. Each entry's position must equal the slot passed to its constructor, and
      // the order also feeds serialVersionUID, so a new property goes at the end with the next
      // slot number.
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getPK();
        }
      },
    new AbstractAccessor(1,
                         "shortName",
                         String.class,
                         new FieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getShortName();
        }
      },
    new AbstractAccessor(2,
                         "longName",
                         String.class,
                         new FieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getLongName();
        }
      },
    new AbstractAccessor(3,
                         "house",
                         HousePK.class,
                         new FieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getHouse();
        }
      },
    new AbstractAccessor(4,
                         "activeUsers",
                         UserPKSet.class,
                         new ContainingFieldConstrainer(null, null))
      {
      // Set-valued properties use a ContainingFieldConstrainer prototype, which matches the return
      // type of their static factory below.
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getActiveUsers();
        }
      },
    new AbstractAccessor(5,
                         "activeClientEdges",
                         EdgePKSet.class,
                         new ContainingFieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getActiveClientEdges();
        }
      },
    new AbstractAccessor(6,
                         "activeHostedEdges",
                         EdgePKSet.class,
                         new ContainingFieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getActiveHostedEdges();
        }
      },
    new AbstractAccessor(7,
                         "creditExtender",
                         boolean.class,
                         new FieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        // The getter returns a primitive, so it is boxed to fit the Object return type, while the
        // declared property type stays boolean.class.
        return Boolean.valueOf(((Node) object).isCreditExtender());
        }
      },
    new AbstractAccessor(8,
                         "routingGroupNames",
                         ImmutableStringList.class,
                         new FieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getRoutingGroupNames();
        }
      },
    new AbstractAccessor(9,
                         "routingGroupOverrides",
                         ImmutableRoutingGroupOverrideList.class,
                         new FieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getRoutingGroupOverrides();
        }
      },
    new AbstractAccessor(10,
                         "matchingRuleSet",
                         BridgingRuleSet.class,
                         new FieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getMatchingRuleSet();
        }
      },
    new AbstractAccessor(11,
                         "rfqRuleSet",
                         BridgingRuleSet.class,
                         new FieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getRfqRuleSet();
        }
      },
    new AbstractAccessor(12,
                         "allocationData",
                         PackedAllocationData.class,
                         new FieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getAllocationData();
        }
      },
    new AbstractAccessor(13,
                         "facilitiesXML",
                         String.class,
                         new FieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getFacilitiesXML();
        }
      },
    new AbstractAccessor(14,
                         "allowedViewingNodes",
                         NodePKSet.class,
                         new ContainingFieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getAllowedViewingNodes();
        }
      },
    new AbstractAccessor(15,
                         "firstReportableDay",
                         Day.class,
                         new ComparableFieldConstrainer(null, null))
      {
      // The two Day properties use ComparableFieldConstrainer, which agrees with
      // firstReportableDay() and lastReportableDay() below.
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getFirstReportableDay();
        }
      },
    new AbstractAccessor(16,
                         "lastReportableDay",
                         Day.class,
                         new ComparableFieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getLastReportableDay();
        }
      },
    new AbstractAccessor(17,
                         "superProperties",
                         ImmutableProperties.class,
                         new FieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getSuperProperties();
        }
      },
    new AbstractAccessor(18,
                         "businessProperties",
                         ImmutableProperties.class,
                         new FieldConstrainer(null, null))
      {
      public Object getPropertyValue(Object object)
        {
        return ((Node) object).getBusinessProperties();
        }
      }
  };

  /**
   * Each factory pairs a fresh NodeQuery with one accessor by index. The constrainer class it
   * returns should agree with that accessor's prototype kind, and the index must equal that
   * accessor's slot.
   */
  public static FieldConstrainer PK()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[0]);
    }
  public static FieldConstrainer shortName()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[1]);
    }
  public static FieldConstrainer longName()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[2]);
    }
  public static FieldConstrainer house()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[3]);
    }
  public static ContainingFieldConstrainer activeUsers()
    {
    return new ContainingFieldConstrainer(new NodeQuery(),
                                          ACCESSORS[4]);
    }
  public static ContainingFieldConstrainer activeClientEdges()
    {
    return new ContainingFieldConstrainer(new NodeQuery(),
                                          ACCESSORS[5]);
    }
  public static ContainingFieldConstrainer activeHostedEdges()
    {
    return new ContainingFieldConstrainer(new NodeQuery(),
                                          ACCESSORS[6]);
    }
  public static FieldConstrainer creditExtender()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[7]);
    }
  public static FieldConstrainer routingGroupNames()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[8]);
    }
  public static FieldConstrainer routingGroupOverrides()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[9]);
    }
  public static FieldConstrainer matchingRuleSet()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[10]);
    }
  public static FieldConstrainer rfqRuleSet()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[11]);
    }
  public static FieldConstrainer allocationData()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[12]);
    }
  public static FieldConstrainer facilitiesXML()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[13]);
    }
  public static ContainingFieldConstrainer allowedViewingNodes()
    {
    return new ContainingFieldConstrainer(new NodeQuery(),
                                          ACCESSORS[14]);
    }
  public static ComparableFieldConstrainer firstReportableDay()
    {
    return new ComparableFieldConstrainer(new NodeQuery(),
                                          ACCESSORS[15]);
    }
  public static ComparableFieldConstrainer lastReportableDay()
    {
    return new ComparableFieldConstrainer(new NodeQuery(),
                                          ACCESSORS[16]);
    }
  public static FieldConstrainer superProperties()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[17]);
    }
  public static FieldConstrainer businessProperties()
    {
    return new FieldConstrainer(new NodeQuery(),
                                ACCESSORS[18]);
    }

  /**
   * This must stay after ACCESSORS. Static initializers run in textual order, and before the array
   * is assigned it is null, so Arrays.asList would throw NullPointerException. List.hashCode folds
   * the elements in order (31 * h + element hash), so adding, renaming, retyping or reordering
   * accessors changes the UID.
   */
  private static final long serialVersionUID = SerialVersionHelper.getUID(NodeQuery.class) ^
                                               Arrays.asList(ACCESSORS).hashCode();

  }
