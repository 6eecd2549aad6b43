package resource;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.input.BoundedInputStream;

import app.MslNode;
import app.RootMslPayload;

import pov.LocImageType;
import pov.panoramic.RvPanoResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.LongRange;
import util.images.IRvFileExt;
import util.indexation.BlockType;
import util.indexation.ImageResourcePayload;
import util.indexation.RvLocatorSerializer;
import util.logging.Rvlog;

/**
 * The images of a station packed in one locator pack file (.msl for UHD stations, .mss else):
 * after the signature come blocks (2-byte ID, 4-byte length, data); the data of an image block is
 * the name of its image type (2-byte length, UTF-8) followed by the image file as it is.
 */
public class MSLSource implements ISource<LocImageType>
{
	@NotNull protected final File				m_fileMsl;
	@NotNull protected final MslNode			m_nodeRoot;
	/** the byte range (in the file) of each image */
	protected final Map<LocImageType, LongRange>	m_mRanges = new HashMap<>();
	protected final Map<LocImageType, ImageResourcePayload>	m_mPayloads = new HashMap<>();
	@Nullable protected final RvPanoResourcePack	m_pack;

	protected MSLSource(@NotNull File fileMsl, @Nullable RvPanoResourcePack pack)
	{
		m_fileMsl = fileMsl;
		m_pack = pack;
		m_nodeRoot = new MslNode(null, new RootMslPayload(fileMsl.getAbsoluteFile(), null, pack, 0L, fileMsl.length()));
	}

	/** @return null when the file can't be read */
	@Nullable
	public static MSLSource createAndRead(@NotNull Path pathMsl, @Nullable RvPanoResourcePack pack)
	{
		MSLSource source = new MSLSource(pathMsl.toFile(), pack);
		return source.read() ? source : null;
	}

	/** Reads the blocks of the file and keeps its images */
	protected boolean read()
	{
		try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(Files.newInputStream(m_fileMsl.toPath()))))
		{
			if (in.readInt() != RootMslPayload.getSigMSL()) {
				Rvlog.logger.error("Not a locator pack file: " + m_fileMsl);
				return false;
			}
			long pos = 4;
			while (true) {
				short id;
				try { id = in.readShort(); } catch (EOFException e) { break; }
				int length = in.readInt();
				pos += BlockType.HEADER_SIZE;
				long end = pos + length;
				if (BlockType.find(id) == BlockType.IMAGE_RESOURCE) {
					int nameLength = in.readUnsignedShort();
					String sType = new String(in.readNBytes(nameLength), java.nio.charset.StandardCharsets.UTF_8);
					long start = pos + 2 + nameLength;
					LocImageType type = findType(sType);
					if (type == null)
						Rvlog.logger.warn("Unknown image type '" + sType + "' in " + m_fileMsl);
					else {
						ImageResourcePayload payload = new ImageResourcePayload(type, start, end);
						m_nodeRoot.addChild(payload);
						m_mPayloads.put(type, payload);
						m_mRanges.put(type, new LongRange(start, end));
					}
					in.skipNBytes(end - start);
				} else
					in.skipNBytes(length);
				pos = end;
			}
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Could not read the locator pack " + m_fileMsl + ": " + Rvlog.toString(e));
			return false;
		}
	}

	@Nullable
	private static LocImageType findType(String sType)
	{
		return LocImageType.streamViews().flatMap(t -> java.util.stream.Stream.of(t, t.setPatch(true)))
				.filter(t -> t.toString().equals(sType)).findFirst().orElse(null);
	}

	/** the block of an image, null when the pack doesn't hold it */
	@Nullable
	public ImageResourcePayload getPayload(@Nullable LocImageType type)
	{
		return m_mPayloads.get(type);
	}

	/** whether the pack is that of an UHD station */
	public boolean isUHD()							{ return RvLocatorSerializer.EXT_MSL.isFileExtension(m_fileMsl); }

	/** the folder where the images computed for the packed station are written */
	public Path getPathLocOutImg()
	{
		return m_fileMsl.getAbsoluteFile().toPath().resolveSibling(m_pack != null ? m_pack.getLocator().imageDirectory() : "IMG");
	}

	@Nullable @Override public Path getPath()		{ return m_fileMsl.toPath(); }

	@Override
	public StreamResource obtain(@NotNull ResourceManager manager, LocImageType key, Object... options)
	{
		ImageResourcePayload payload = getPayload(key);
		if (payload == null)
			return NULL_SOURCE.obtain(manager, "No " + key + " in " + m_fileMsl);
		return new MslResource(payload, key, manager);
	}

	/** a new stream on the bytes of an image of the pack, which the caller closes */
	static InputStream openPayload(@NotNull ImageResourcePayload payload) throws IOException
	{
		return new BoundedInputStream(payload.getInputStreamRAF(), payload.getByteSizePayload());
	}

	@Override public String toString()				{ return "MSL file: " + m_fileMsl; }

	/** An image of the pack */
	private final class MslResource extends StreamResource
	{
		@NotNull private final ImageResourcePayload	m_payload;
		@NotNull private final StreamDescriptor<LocImageType> m_descriptor;

		MslResource(@NotNull ImageResourcePayload payload, @NotNull LocImageType key, @NotNull ResourceManager manager)
		{
			super(manager);
			m_payload = payload;
			m_descriptor = new StreamDescriptor<>(MSLSource.this, key);
		}

		@Override
		protected IStreamSupplier obtainDataSync()
		{
			return new IStreamSupplier()
			{
				@Override public InputStream getRaw() throws IOException	{ return openPayload(m_payload); }
				@Override public IRvFileExt getExtension()					{ return MslResource.this.getExtension(); }
			};
		}

		@Override public boolean exists(boolean bForce)				{ return m_fileMsl.exists(); }
		@Override public StreamDescriptor<LocImageType> getDescriptor() { return m_descriptor; }
		/** depth buffers are PNG, the other images JPG */
		@Override public IRvFileExt getExtension()
		{
			return m_payload.getType().getMode() == pov.RvLocator.ImageMode.DEPTH ? util.images.ImageFileExt.PNG : util.images.ImageFileExt.JPG;
		}
		@Override public String getPathString()						{ return m_fileMsl + "!" + m_descriptor.getKey(); }
		@Override public BackingDataType getBackingType()			{ return BackingDataType.FILE; }
		@Override public long sizeInRAM(boolean selfOnly)			{ return -1; }
		@Override public long sizeAtSource()						{ return m_payload.getByteSizePayload(); }

		@Override
		protected <R> boolean equalsResource(Resource<R> other)
		{
			return other instanceof MslResource m && m_descriptor.equals(m.m_descriptor);
		}
	}
}
