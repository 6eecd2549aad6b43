package system;

/**
 * A user of the program: operating system login, program user name and names.
 */
public interface IRvUser
{
	String getOSLogin();

	void setOSLogin(String osLogin);

	String getMSUserName();

	void setMSUserName(String msLogin);

	String getFirstname();

	void setFirstname(String firstname);

	String getLastname();

	void setLastname(String name);
}
