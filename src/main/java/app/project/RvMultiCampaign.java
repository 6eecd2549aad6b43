package app.project;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import util.RvUtilFile;

/**
 * A set of campaigns of a site: projects of the site, given by their place in the site's list of
 * projects, with an HTML page of their own (folder and file name under the site's folder).
 */
public class RvMultiCampaign implements IRvPropertyProvider
{
	public enum MultiCampaignProperty implements IProperty
	{
		CAMPAIGN_LIST(TypeField.CAMPAIGN_LIST);

		private final TypeField m_typeField;

		MultiCampaignProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField()
		{
			return m_typeField;
		}
	}

	private final String m_name;
	private final List<Integer> m_projectIndices;
	private String m_folderName = "";
	private String m_filename = "";
	private Path m_rootPath = RvUtilFile.PATH_EMPTY;

	public RvMultiCampaign(String name, List<Integer> projectIndices)
	{
		m_name = name;
		m_projectIndices = new ArrayList<>(projectIndices);
	}

	public String name()
	{
		return m_name;
	}

	public void setFolderName(String folderName)
	{
		m_folderName = folderName != null ? folderName : "";
	}

	public void setFilename(String filename)
	{
		m_filename = filename != null ? filename : "";
	}

	public void setRootPath(Path rootPath)
	{
		m_rootPath = rootPath;
	}

	/** the HTML page of the campaigns: root path / folder / file name */
	public Path getPathHTML()
	{
		return m_rootPath.resolve(m_folderName).resolve(m_filename);
	}

	/** the projects of the campaigns that the site opened, in their order */
	public List<RvProject> getCampaigns()
	{
		List<RvProject> campaigns = new ArrayList<>();
		for (int index : m_projectIndices)
		{
			RvProject project = RvProjectManager.getCurrent().getSiteProject(index);
			if (project != null)
			{
				campaigns.add(project);
			}
		}
		return campaigns;
	}

	@Override
	public String contextDependentType()
	{
		return "MultiCampaign";
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.of(MultiCampaignProperty.values());
	}

	@Override
	public Object getValue(IProperty prop)
	{
		if (prop == MultiCampaignProperty.CAMPAIGN_LIST)
		{
			return getCampaigns();
		}
		return IRvPropertyProvider.super.getValue(prop);
	}

	@Override
	public String toString()
	{
		return m_name;
	}
}
