package app.deitem;

import app.project.RvProject;

import java.nio.file.Path;

import rv3D.Nullable;

/** What an item is built from: its input (a stream, a database record, lines of text or a reader),
 * the project it joins, whether its data is read at once, and the format of the input. */
public class RvDEItemInstanceParam
{
	public final Object inputData;
	public final RvProject project;
	public final boolean bHydrate;
	public final @Nullable String versionId;
	public final @Nullable String format;
	public final @Nullable Path textureRootPath;

	public RvDEItemInstanceParam (Object inputData, RvProject project, boolean bHydrate, @Nullable String versionId, @Nullable String format,
			@Nullable Path textureRootPath)
	{
		this.inputData = inputData;
		this.project = project;
		this.bHydrate = bHydrate;
		this.versionId = versionId;
		this.format = format;
		this.textureRootPath = textureRootPath;
	}
}
