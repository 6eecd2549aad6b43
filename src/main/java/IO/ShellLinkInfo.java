/*
 * Defines lookup types for fields of a binary link record: attribute and header flag bits, network
 * provider codes, drive kinds, show commands, and typed extra-data blocks. The two flag enums
 * share IFlagEnum, which turns a constant's declaration position into a bit mask that can be
 * tested against or ORed into an int field. ExtraDataBlock.read parses one size-prefixed block
 * from a ByteBuffer and classifies it by id and a per-type size rule. ExtraDataBlock.write emits
 * the same size, id, payload layout, so a caller can read blocks in a row until a terminal one
 * appears. Buffer access happens only in ExtraDataBlock and its nested ExtraData.
 */
package IO;

import java.nio.ByteBuffer;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import util.RvMutable;

/**
 * Holds nested types only; there are no fields or instances of its own.
 */
public class ShellLinkInfo {
	                                                                       /**
	                                         * file attribute flags
	                                         */
	                                        
	                                        public static enum FileAttributesFlag
	                                                implements IFlagEnum {
	                                        	/**
	                                        	 * Masks come from ordinals, so READONLY is bit 0
	                                        	 * (0x01), HIDDEN is 0x02 and SYSTEM is 0x04.
	                                        	 */
	                                        	FILE_ATTRIBUTE_READONLY,
	                                            FILE_ATTRIBUTE_HIDDEN,
	                                            FILE_ATTRIBUTE_SYSTEM,
	                                            /**
	                                             * UNUSED1 reserves bit 3, so DIRECTORY lands on bit
	                                             * 4 (0x10) and ARCHIVE on bit 5 (0x20). Removing or
	                                             * reordering an entry shifts every later mask.
	                                             */
	                                            UNUSED1,
	                                            FILE_ATTRIBUTE_DIRECTORY,
	                                            FILE_ATTRIBUTE_ARCHIVE,
	                                            UNUSED2, 
	                                        
	                                        }
	                                        
	                                        /**
	                                         * Each constant states its bit number explicitly. The
	                                         * constructor checks it against the ordinal, so the
	                                         * number in parentheses and the mask always agree. For
	                                         * example, IS_UNICODE(7) gives mask 0x80.
	                                         */
	                                        public static enum LinkHeaderFlag
	                                                implements IFlagEnum {
	                                        	HAS_LINK_TARGET_ID_LIST( 0 ),
	                                            HAS_LINK_INFO( 1 ),
	                                            HAS_NAME( 2 ),
	                                            HAS_RELATIVE_PATH( 3 ),
	                                            HAS_WORKING_DIR( 4 ),
	                                            HAS_ARGUMENTS( 5 ),
	                                            HAS_ICON_LOCATION( 6 ),
	                                            IS_UNICODE( 7 ),
	                                            FORCE_NO_LINK_INFO( 8 ),
	                                            HAS_EXP_STRING( 9 ),
	                                            RUN_IN_SEPARATE_PROCESS( 10 ),
	                                            UNUSED1( 11 ),
	                                            HAS_DARWIN_ID( 12 ),
	                                            RUN_AS_USER( 13 ),
	                                            HAS_EXP_ICON( 14 ),
	                                            NO_PIDL_ALIAS( 15 ),
	                                            UNUSED2( 16 ),
	                                            RUN_WITH_SHIM_LAYER( 17 ),
	                                            FORCE_NO_LINK_TRACK( 18 ),
	                                            ENABLE_TARGET_METADATA( 19 ),
	                                            DISABLE_LINK_PATH_TRACKING( 20 ),
	                                            DISABLE_KNOWN_FOLDER_TRACKING( 21 ),
	                                            DISABLE_KNOWN_FOLDER_ALIAS( 22 ),
	                                            ALLOW_LINK_TO_LINK( 23 ),
	                                            UNALIAS_ON_SAVE( 24 ),
	                                            PREFER_ENVIRONMENT_PATH( 25 ),
	                                            KEEP_LOCAL_ID_LIST_FOR_U_N_C_TARGET( 26 );
	                                    
	                                        private int m_mask;
	                                        
	                                        LinkHeaderFlag( int order ) {
	                                            // A constant whose number differs from its position
	                                            // fails during enum initialisation, so a misplaced
	                                            // insertion is caught the first time the enum loads.
	                                            if ( order != ordinal() )
	                                                throw new IllegalStateException( "link header flags must be in order" );
	                                            // Stores the same value that IFlagEnum.mask()
	                                            // computes from the ordinal.
	                                            m_mask = 1 << ordinal();
	                                        };
	                                        
	                                    }
	                                    
	                                    /**
	                                     * Each constant carries a numeric provider code. The
	                                     * trailing comments give only display names.
	                                     */
	                                    public static enum NetProvider {
	                                        WNNC_NET_MSNET( 0x00010000 ),// Microsoft LAN Manager
	                                        /**
	                                         * SMB and LANMAN share 0x00020000. valueOf returns SMB
	                                         * for that code because it is declared first.
	                                         */
	                                        WNNC_NET_SMB( 0x00020000 ),// Server Message Block (SMB)
	                                        WNNC_NET_LANMAN( 0x00020000 ),// LAN Manager
	                                        WNNC_NET_NETWARE( 0x00030000 ),// Netware
	                                        WNNC_NET_VINES( 0x00040000 ),// Vines
	                                        WNNC_NET_10NET( 0x00050000 ),// 10-Net
	                                        WNNC_NET_LOCUS( 0x00060000 ),// Locus
	                                        WNNC_NET_SUN_PC_NFS( 0x00070000 ),// SunPC NFS
	                                        WNNC_NET_LANSTEP( 0x00080000 ),// LanStep
	                                        WNNC_NET_9TILES( 0x00090000 ),// 9 Tiles
	                                        WNNC_NET_LANTASTIC( 0x000A0000 ),// LANtastic
	                                        WNNC_NET_AS400( 0x000B0000 ),// AS/400
	                                        WNNC_NET_FTP_NFS( 0x000C0000 ),// FTP NFS
	                                        WNNC_NET_PATHWORKS( 0x000D0000 ),// PathWorks
	                                        WNNC_NET_LIFENET( 0x000E0000 ),// LifeNet
	                                        WNNC_NET_POWERLAN( 0x000F0000 ),// PowerLAN
	                                        WNNC_NET_BWNFS( 0x00100000 ),// BWNFS
	                                        WNNC_NET_COGENT( 0x00110000 ),// Cogent
	                                        WNNC_NET_FARALLON( 0x00120000 ),// Farallon
	                                        WNNC_NET_APPLETALK( 0x00130000 ),// AppleTalk
	                                        WNNC_NET_INTERGRAPH( 0x00140000 ),// Intergraph
	                                        WNNC_NET_SYMFONET( 0x00150000 ),// Symfonet
	                                        WNNC_NET_CLEARCASE( 0x00160000 ),// ClearCase
	                                        WNNC_NET_FRONTIER( 0x00170000 ),// Frontier
	                                        WNNC_NET_BMC( 0x00180000 ),// BMC
	                                        WNNC_NET_DCE( 0x00190000 ),// DCE
	                                        WNNC_NET_AVID( 0x001A0000 ),// Avid
	                                        WNNC_NET_DOCUSPACE( 0x001B0000 ),// DocuSpace
	                                        WNNC_NET_MANGOSOFT( 0x001C0000 ),// MangoSoft
	                                        WNNC_NET_SERNET( 0x001D0000 ),// SerNet
	                                        WNNC_NET_RIVERFRONT1( 0x001E0000 ),// Riverfront1
	                                        WNNC_NET_RIVERFRONT2( 0x001F0000 ),// Riverfront2
	                                        WNNC_NET_DECORB( 0x00200000 ),// Decorb
	                                        WNNC_NET_PROTSTOR( 0x00210000 ),// PROTSTOR
	                                        WNNC_NET_FJ_REDIR( 0x00220000 ),// FJ_REDIR
	                                        WNNC_NET_DISTINCT( 0x00230000 ),// Distinct
	                                        WNNC_NET_TWINS( 0x00240000 ),// Twins
	                                        WNNC_NET_RDR2SAMPLE( 0x00250000 ),// RDR2SAMPLE
	                                        WNNC_NET_CSC( 0x00260000 ),// CSC
	                                        WNNC_NET_3IN1( 0x00270000 ),// 3IN1
	                                        WNNC_NET_EXTENDNET( 0x00290000 ),// ExtendNet
	                                        WNNC_NET_STAC( 0x002A0000 ),// STAC
	                                        WNNC_NET_FOXBAT( 0x002B0000 ),// Foxbat
	                                        WNNC_NET_YAHOO( 0x002C0000 ),// Yahoo
	                                        WNNC_NET_EXIFS( 0x002D0000 ),// Exifs
	                                        WNNC_NET_DAV( 0x002E0000 ),// DAV
	                                        WNNC_NET_KNOWARE( 0x002F0000 ),// Knoware
	                                        WNNC_NET_OBJECT_DIRE( 0x00300000 ),// Object Dire
	                                        WNNC_NET_MASFAX( 0x00310000 ),// Masfax
	                                        WNNC_NET_HOB_NFS( 0x00320000 ),// Hob NFS
	                                        WNNC_NET_SHIVA( 0x00330000 ),// Shiva
	                                        WNNC_NET_IBMAL( 0x00340000 ),// IBMAL
	                                        WNNC_NET_LOCK( 0x00350000 ),// Lock
	                                        WNNC_NET_TERMSRV( 0x00360000 ),// Termsrv
	                                        WNNC_NET_SRT( 0x00370000 ),// SRT
	                                        WNNC_NET_QUINCY( 0x00380000 ),// Quincy
	                                        WNNC_NET_OPENAFS( 0x00390000 ),// OpenAFS
	                                        WNNC_NET_AVID1( 0x003A0000 ),// Avid1
	                                        WNNC_NET_DFS( 0x003B0000 ),// DFS
	                                        WNNC_NET_KWNP( 0x003C0000 ),// Kwnp
	                                        WNNC_NET_ZENWORKS( 0x003D0000 ),// Zenworks
	                                        WNNC_NET_DRIVEONWEB( 0x003E0000 ),// DriveOnWeb
	                                        WNNC_NET_VMWARE( 0x003F0000 ),// VMware
	                                        WNNC_NET_RSFX( 0x00400000 ),// RSFX
	                                        WNNC_NET_MFILES( 0x00410000 ),// MFiles
	                                        WNNC_NET_MS_NFS( 0x00420000 ),// MS NFS
	                                        WNNC_NET_GOOGLE( 0x00430000 ),// Google
	                                        WNNC_NET_NDFS( 0x00440000 ),// NDFS
	                                        /**
	                                         * IGNORE and INVALID both use 0, so valueOf(0) yields
	                                         * IGNORE, while INVALID is also the fallback for
	                                         * unknown codes.
	                                         */
	                                        IGNORE( 0x00000000 ),
	                                        INVALID( 0x00000000 );
	                                        
	                                        private final int m_id;
	                                        
	                                        private NetProvider( int id ) {
	                                            m_id = id;
	                                        }
	                                        
	                                        /**
	                                         * sorted() uses the enum's natural order, which is
	                                         * declaration order, so the first constant with a
	                                         * matching id wins. A code with no constant, such as
	                                         * 0x00280000, returns INVALID.
	                                         */
	                                        static NetProvider valueOf( int id ) {
	                                            return Stream.of( NetProvider.values() )
	                                                            .sorted()
	                                                            .filter( v -> v.getId() == id )
	                                                            .findFirst()
	                                                            .orElse( INVALID );
	                                        }
	                                        
	                                        public int getId() {
	                                            return m_id;
	                                        }
	                                        
	                                    }
	                                    
	                                    /**
	                                     * No explicit codes are attached, so declaration order is
	                                     * the only value these constants carry.
	                                     */
	                                    public static enum DriveType {
	                                        DRIVE_UNKNOWN,
	                                        DRIVE_NO_ROOT_DIR,
	                                        DRIVE_REMOVABLE,
	                                        DRIVE_FIXED,
	                                        DRIVE_REMOTE,
	                                        DRIVE_CDROM,
	                                        DRIVE_RAMDISK;
	                                    }
	                                    
	                                    public static enum ShowCommand {
	                                        SW_SHOWNORMAL( 0x00000001 ),
	                                        SW_SHOWMAXIMIZED( 0x00000003 ),
	                                        SW_SHOWMINNOACTIVE( 0x00000007 );
	                                        
	                                        private final int m_value;
	                                        
	                                        private ShowCommand( int value ) {
	                                            this.m_value = value;
	                                        }
	                                        
	                                        /**
	                                         * Overloads the generated valueOf(String) with a
	                                         * linear search by code. For example, 3 gives
	                                         * SW_SHOWMAXIMIZED, and any unlisted value such as 2
	                                         * falls back to SW_SHOWNORMAL.
	                                         */
	                                        public static ShowCommand valueOf( int val ) {
	                                            for ( ShowCommand c : values() )
	                                                if ( c.getValue() == val )
	                                                    return c;
	                                            return SW_SHOWNORMAL;
	                                        }
	                                        
	                                        public int getValue() {
	                                            return m_value;
	                                        }
	                                        
	                                    }
	                                    
	                                    /**
	                                     * Each constant pairs a block id with a reference size and
	                                     * a predicate that compares a read size against it. The
	                                     * first three constants are pseudo-types that read uses
	                                     * for terminal, truncated or malformed input.
	                                     */
	                                    public static enum ExtraDataBlock {
	                                        INVALID( 0x00000000, 0 ),
	                                        TERMINAL_INVALID( 0xFFFFFFFE, 4 ),
	                                        /**
	                                         * Uses lte, which is true only for read sizes strictly
	                                         * below 4, so a size field of 0 to 3 marks the end of
	                                         * the list.
	                                         */
	                                        TERMINAL_BLOCK( 0x00000000, 4, ExtraDataBlock::lte ),
	                                        CONSOLE_PROPS( 0xA0000002, 0xCC ),
	                                        CONSOLE_FE_PROPS( 0xA0000004, 0x0C ),
	                                        DARWIN_PROPS( 0xA0000006, 0x314 ),
	                                        ENVIRONMENT_PROPS( 0xA0000001, 0x314 ),
	                                        ICON_ENVIRONMENT_PROPS( 0xA0000007, 0x314 ),
	                                        KNOWN_FOLDER_PROPS( 0xA000000B, 0x1C ),
	                                        /**
	                                         * gte makes the size a minimum, so blocks of this kind
	                                         * may be longer than 0x0C.
	                                         */
	                                        PROPERTY_STORE_PROPS( 0xA0000009, 0x0C, ExtraDataBlock::gte ),
	                                        SHIM_PROPS( 0xA0000008, 0x88, ExtraDataBlock::gte ),
	                                        SPECIAL_FOLDER_PROPS( 0xA0000005, 0x10 ),
	                                        TRACKER_PROPS( 0xA0000003, 0x60 ),
	                                        VISTA_AND_ABOVE_IDLIST_PROPS( 0xA000000C, 0x0A, ExtraDataBlock::gte );
	                                        
	                                        /**
	                                         * A non-static inner class of the enum, so each
	                                         * instance is bound to the block constant that created
	                                         * it and reports it through getType.
	                                         */
	                                        public class ExtraData {
	                                            private final byte[] m_data;
	                                            /**
	                                             * The buffer offset of the block's size field,
	                                             * captured before read consumed anything.
	                                             */
	                                            private final int m_position;
	                                            private String m_asString;
	                                            
	                                            public ExtraDataBlock getType() {
	                                                return ExtraDataBlock.this;
	                                            }
	                                            
	                                            public ExtraData( byte[] bytes, int position ) {
	                                                this.m_data = bytes;
	                                                this.m_position = position;
	                                                // Decodes every payload byte with the platform's
	                                                // default charset.
	                                                m_asString = new String( bytes );
	                                                
	                                                // For ENVIRONMENT_PROPS, the payload is read as a
	                                                // null-terminated string from its first byte and
	                                                // printed to standard output; the result is not
	                                                // stored.
	                                                if ( getType() == ENVIRONMENT_PROPS ) {
	                                                	ByteBuffer wrap = ByteBuffer.wrap( bytes );
	                                                    String string = ShellLink.readNullTermString(wrap, false );
	                                                    System.out.println(string);
	                                                    
	                                                }
	                                                
	                                                
	                                            }
	                                            
	                                            public byte[] getData() {
	                                                return m_data;
	                                            }
	                                            
	                                            /**
	                                             * Delegates to the block constant, which decides the
	                                             * header and whether anything is written at all.
	                                             */
	                                            public void write( ByteBuffer output ) {
	                                                ExtraDataBlock.this.write( output, m_data );
	                                            }
	                                            
	                                        }
	                                        
	                                        private final int m_id;
	                                        
	                                        public int getId() {
	                                            return m_id;
	                                        }
	                                        
	                                        public int getSize() {
	                                            return m_size;
	                                        }
	                                        
	                                        private final int m_size;
	                                        /**
	                                         * Called as test(readSize, mySize) by isValidSize.
	                                         */
	                                        private BiPredicate<Integer, Integer> m_sizeComparison;
	                                        
	                                        /**
	                                         * Blocks declared without a predicate require an exact
	                                         * size match.
	                                         */
	                                        ExtraDataBlock( int id, int size ) {
	                                            this( id, size, ExtraDataBlock::eq );
	                                        }
	                                        
	                                        private ExtraDataBlock( int id, int size, BiPredicate<Integer, Integer> sizeComparison ) {
	                                            m_id = id;
	                                            m_size = size;
	                                            this.m_sizeComparison = sizeComparison;
	                                        }
	                                        
	                                        /**
	                                         * The size tested is the full declared block size,
	                                         * including the 8 header bytes, not the payload
	                                         * length.
	                                         */
	                                        private boolean isValidSize( int size ) {
	                                            return m_sizeComparison.test( size, getSize() );
	                                        }
	                                        
	                                        private ExtraData create( byte[] bs, int pos ) {
	                                            return new ExtraData( bs, pos );
	                                        }
	                                        
	                                        public void write( ByteBuffer output, byte[] data ) {
	                                            // Skips INVALID, TERMINAL_INVALID and TERMINAL_BLOCK
	                                            // by relying on them being the first three
	                                            // constants; reordering them changes what is
	                                            // written.
	                                            if ( ordinal() <= TERMINAL_BLOCK.ordinal() )
	                                                return;
	                                            // The size written counts the payload plus two
	                                            // 4-byte ints, matching what read expects. For
	                                            // example, an 8-byte payload is written with size
	                                            // 16.
	                                            output.putInt( data.length + 8 );
	                                            output.putInt( getId() );
	                                            output.put( data );
	                                        }
	                                        
	                                        /**
	                                         * eq, gte and lte receive the read size first and the
	                                         * constant's size second.
	                                         */
	                                        private static boolean eq( int readSize, int mySize ) {
	                                            if ( readSize == mySize )
	                                                return true;
	                                            return false;
	                                        }
	                                        
	                                        private static boolean gte( int readSize, int mySize ) {
	                                            if ( readSize >= mySize )
	                                                return true;
	                                            return false;
	                                        }
	                                        
	                                        /**
	                                         * True only when strictly smaller. With
	                                         * TERMINAL_BLOCK's size of 4, that covers 0 through 3
	                                         * and any negative value.
	                                         */
	                                        private static boolean lte( int readSize, int mySize ) {
	                                            if ( readSize < mySize )
	                                                return true;
	                                            return false;
	                                        }
	                                        
	                                        public static ExtraData read( ByteBuffer data ) {
	                                            // pos is taken before the 4-byte size is consumed.
	                                            // The size is read in the buffer's current byte
	                                            // order.
	                                            final int pos = data.position(), size = data.getInt();
	                                            
	                                            // Only the 4 size bytes are consumed here; the
	                                            // returned terminal block has an empty payload.
	                                            if ( size < TERMINAL_BLOCK.getSize() )
	                                                return TERMINAL_BLOCK.create( new byte[0], pos );
	                                            
	                                            // The size includes its own 4 bytes, hence the
	                                            // subtraction. Example: a size of 100 with 20 bytes
	                                            // remaining swallows those 20 bytes into a
	                                            // TERMINAL_INVALID block, which leaves the buffer
	                                            // empty.
	                                            if ( size - Integer.BYTES > data.remaining() ) {
	                                                byte[] bs = new byte[data.remaining()];
	                                                data.get( bs );
	                                                return TERMINAL_INVALID.create( bs, pos );
	                                            }
	                                            
	                                            // A size of 4 to 7 cannot hold the id. The position
	                                            // jumps to pos plus size, for example pos+6 for a
	                                            // size of 6, and an empty INVALID block is returned.
	                                            if ( size < Integer.BYTES * 2 ) {
	                                                data.position( pos + size );
	                                                return INVALID.create( new byte[0], pos );
	                                            }
	                                            
	                                            // The payload length excludes both header ints. For
	                                            // example, a CONSOLE_PROPS size of 0xCC gives 196
	                                            // payload bytes.
	                                            byte[] bs = new byte[size - Integer.BYTES * 2];
	                                            final int id = data.getInt();
	                                            data.get( bs );
	                                            
	                                            // Constants are scanned in declaration order, and
	                                            // the first with a matching id decides the result.
	                                            // If its size check fails, the search stops instead
	                                            // of trying a later constant. Id 0 first meets
	                                            // INVALID, whose exact size 0 never equals a size of
	                                            // 8 or more, so zero-id blocks come back INVALID.
	                                            for ( final ExtraDataBlock type : values() ) {
	                                                if ( type.getId() != id )
	                                                    continue;
	                                                
	                                                if ( type.isValidSize( size ) )
	                                                    return type.create( bs, pos );
	                                                else
	                                                    break;
	                                            }
	                                            // An unknown id or a failed size check still leaves
	                                            // the buffer just past the block, so the caller can
	                                            // continue with the next one.
	                                            return INVALID.create( bs, pos );
	                                        }
	                                        
	                                    }
	                                    
	                                    /**
	                                     * Shared by the two flag enums so both derive masks the
	                                     * same way.
	                                     */
	                                    private static interface IFlagEnum {
	                                    	 /**
	                                    	  * Declared so the enum's built-in ordinal() satisfies
	                                    	  * the interface.
	                                    	  */
	                                    	 int ordinal();
	                                        
	                                        default int mask() {
	                                            return 1 << ordinal();
	                                        }
	                                        
	                                        /**
	                                         * All mask bits must be present in field. For example,
	                                         * field 0x81 is set for IS_UNICODE (0x80) but not for
	                                         * HAS_NAME (0x04).
	                                         */
	                                        default boolean isSet( int field ) {
	                                            final int mask = mask();
	                                            return ( field & mask ) == mask;
	                                        }
	                                        
	                                        /**
	                                         * Only ORs the bit in and never clears one. For
	                                         * example, flags 0x01 with HAS_NAME becomes 0x05.
	                                         */
	                                        default void modifyFlag( RvMutable.Int flags ) {
	                                            flags.set( flags.get() | mask() );
	                                        }
	                                        
	                                    }
}
