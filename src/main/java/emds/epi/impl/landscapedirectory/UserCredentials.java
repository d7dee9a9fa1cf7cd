package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.util.List;

public class UserCredentials extends EnvironmentEntry
{
  /**
   * These names are the keys for both writing and reading the properties; changing them stops
   * stored values from being read back.
   */
  private static final String PROPERTY_USER = "Username";

  private static final String PROPERTY_PWD  = "Password";
 
  private String user;
  
  private String password;
  
  /**
   * defines a new user credentials entry
   * @param processSenarioID process szenario essential for the entry
   * @param ID
   */
  public UserCredentials( String processSenarioID, long ID)
  {
    super(processSenarioID, ID);
  }
  
  /**
   * copies all values of this object to the given target
   * @param target to copy the values
   * @throws EpiBaseException
   */
  @Override
  public void copyState(EnvironmentEntry target) throws EpiBaseException
  {
    super.copyState(target);
    // The target must be a UserCredentials, otherwise a ClassCastException is thrown after
    // super.copyState has already run.
    UserCredentials targetEntry = (UserCredentials)target;
    targetEntry.user = this.user;
    targetEntry.password = this.password;
  }
  
  /**
   * Only the user name is shown as address, never the password.
   */
  public String getAddressInfo()
  {
    return user;
  }

  public void intAddProperties(List<LandscapeEntryValue> props) throws EpiBaseException
  {
    props.add(new LandscapeEntryValue(PROPERTY_USER, user, PROPERTY_USER, 0, false));
    // User and password entries differ only in the final flag passed to LandscapeEntryValue.
    props.add(new LandscapeEntryValue(PROPERTY_PWD, password, PROPERTY_PWD, 0, true));
  }

  /**
   * Mode and unknown names are ignored. A property absent from the list leaves its field
   * unchanged, and for duplicate names the last one wins.
   */
  public void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException
  {
    for( LandscapeEntryValue entry : properties)
    {
      if( entry.getName().equals(PROPERTY_USER))
      {
        user= entry.getValue();
      }
      if( entry.getName().equals(PROPERTY_PWD))
      {
        password= entry.getValue();
      }
    }
  }

  /**
   * returns the user
   */
  public String getUser()
  {
    return user;
  }

  /**
   * sets the value of user
   * @param user the user to set
   */
  public void setUser(String user)
  {
    this.user = user;
  }

  /**
   * returns the password
   */
  public String getPassword()
  {
    return password;
  }

  /**
   * sets the value of password
   * @param password the password to set
   */
  public void setPassword(String password)
  {
    this.password = password;
  }
}
