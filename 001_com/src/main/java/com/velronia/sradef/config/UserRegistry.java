/*
 * Keeps the server's user accounts, roles and role assignments in memory and writes them to one
 * XML file under the server home directory. The single instance is built by getInstance, whose
 * private constructor creates the role lists and then calls load to fill users, roles and the
 * roles flag from the file. Lookup and mutator methods work only on the in-memory lists; nothing
 * reaches disk until save rebuilds the whole document from those lists. authorize matches name,
 * password and client address, then ORs in role levels; an optional fallback provider answers for
 * names with no local entry, and registered listeners are told when a user is updated, removed or
 * added with a request.
 */
package com.velronia.sradef.config;

import com.velronia.util.ClientAddress;
import com.velronia.util.FileUtils;
import com.velronia.util.NetworkUtils;
import com.velronia.util.Tokenizer;
import com.velronia.common.config.AbstractConfig;
import com.velronia.logging.Logger2;
import com.velronia.sradef.console.RoleEntry;
import com.velronia.sradef.console.UserEntry;
import com.velronia.sradef.web2.FailureReasonResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Name matching is mixed: some methods compare names ignoring case, others need an exact match, so
 * names are best kept lowercase as load and renameUser store them.
 */
public class UserRegistry extends AbstractConfig
{
    
    /**
     * Created on the first getInstance call and replaced outright by resetInstance.
     */
    private static UserRegistry instance = null;
    
    /**
     * load skips duplicate names, but createUser, renameUser and changeUserName do not check for
     * them, so duplicates can appear at runtime; see removeDuplicateUsers.
     */
    private List<UserEntry> users = new Vector<UserEntry>(10);
    
    private static final String ATTR_NAME = "name";
    
    private static final String ATTR_LEVEL = "level";
    
    private static final String ATTR_PASSWORD = "password";
    
    private static final String ATTR_ALLOWED_IP = "allowedIP";
    
    private static final String ATTR_ENCRYPTED = "encrypted";
    
    private static final String ELEM_USER = "user";
    
    private static final String ELEM_USERS = "users";
    
    public static final String PUBLIC_ROLE = "public";
    
    /**
     * Both role lists are created in the constructor before load runs, because load appends to
     * roles.
     */
    private List<RoleEntry> roles;
    private List<TemplateEntry> roleAssignments;
    /**
     * Set from the file by load and by setRolesEnabled; it controls whether save writes roles and
     * assignments and whether authorize adds role levels.
     */
    private boolean rolesEnabled = false;
    

    /**
     * Computed once when the class is initialised, so it needs ServerConfig to be usable at that
     * point and does not follow later changes to the home directory.
     */
    private static final String filePath = ServerConfig.getInstance ().getHomeDirPath () + StringDecoder.decode ("");
    
    /**
     * Consulted only after no local entry answers, by authorize, getAllowedIPByName and
     * lookupPassword.
     */
    private FailureReasonResolver fallbackProvider = null;
    
    /**
     * Stays null until the first addListener call; notifyListeners treats null as no listeners.
     */
    private List<UserChangeListener> listeners;
    
    private static final String ATTR_LAST_ACCESS = "";
    
    // Find a role
    private RoleEntry findRole (String roleName)
    {
        // Role names are compared ignoring case; if two roles share a name, the first one added
        // wins.
        for (int i = 0; i < roles.size(); i++)
        {
            if (roles.get (i).name.equalsIgnoreCase (roleName))
            {
                return roles.get (i);
            }
        }
        return null;
    }


   

    static public boolean isAllowedIP (String pIP, String clientIP)
    {
        if (clientIP == null || clientIP.length () == 0) 
        {
            return true;
        }
        if (clientIP.startsWith (StringDecoder.decode ("")) || clientIP.startsWith (StringDecoder.decode ("")))
        {
            return true;
        }

        if (pIP == null)
        {
            return true;
        }
        
        // No restriction
        if (pIP.trim ().length () == 0)
        {
            return true;
        }
        
        // Is it local host
        if (pIP.toLowerCase ().indexOf ("localhost") >= 0)
        {
            // Check to see if this is a local address
            if (NetworkUtils.isLocalHost (clientIP))
            {
                return true;
            }
        }

        // Special handling for a keyword in the allowed list
        if (pIP.toLowerCase ().indexOf (StringDecoder.decode ("")) >= 0)
        {
            // Is it local host
            if (NetworkUtils.isLocalHost (clientIP))
            {
                return true;
            }
            
            // Is it local network
            if (NetworkUtils.isLocalAddress (clientIP))
            {
                return true; 
            }
            
            if (clientIP.startsWith (StringDecoder.decode ("")) || clientIP.startsWith (StringDecoder.decode (""))) 
            {
                return true;
            }
        }
        
        // Try to match this
        Tokenizer tokenizer = new Tokenizer (pIP, StringDecoder.decode (""));
        // countTokens is evaluated on each pass; the tokenizer is not changed inside the loop, so
        // the count stays the same.
        for (int i = 0; i < tokenizer.countTokens (); i++)
        {
            String token = tokenizer.getToken (i);
            
            // Prefix match
            if (token.endsWith (StringDecoder.decode ("")))
            {
                // Separate the leading string
                String master = token.substring (0, token.length () - 1);
                
                // Check to see if the client IP starts with master
                if (clientIP.indexOf (master) == 0)
                {
                    return true;
                }
            }
            
            // Let's see if we have an exact match
            else if (token.equals (clientIP))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Matches the name ignoring case and returns the stored milliseconds of the first match, or -1
     * when no user has that name.
     */
    public long getLastAccess (String userName)
    {
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry user = (UserEntry) users.get (i);
            if (user.name.equalsIgnoreCase (userName))
            {
                return user.lastAccess;
            }
        }
        return -1;
    }
    
    /**
     * Despite the name, this only updates an existing user through updateUserLogin and returns
     * false when the name is unknown; listeners get a null request.
     */
    public boolean addUserWithIP (String userName, String password, String pIP)
    {
        return updateUserLogin (null, userName, password, pIP);
    }

    /**
     * Initialize the database. Add a "user" with the given values. If the
     * file already exists, return false unless override is set, in which
     * case the file is deleted first.
     */
    public boolean initialize (String userName, String password, boolean override)
    {
        // With override set, an existing file is deleted first. The second exists check then
        // covers both an existing file without override and a delete that did not succeed, and
        // returns false in either case.
        File file = null;
        if ((file = new File (filePath)).exists ())
        {
            if (override)
            {
                file.delete ();
            }
        }
        if ((file = new File (filePath)).exists ())
        {
            return false;
        }
        // The first user gets level 1, no address restriction and an encrypted password (addUser
        // passes true). It is written to disk at once.
        addUser (userName, password, "", 1);
        save ();
        return true;
    }


    public void resetInstance ()
    {
        // The new object rereads the file, but listeners and the fallback provider set on the old
        // instance are not carried over.
        instance = new UserRegistry ();
    }
    
    /**
     * Load the authentication data into a DOM object.
     */
    private boolean load ()
    {
        // Does the file exist
        File file = null;
        
        // A missing file is not an error: the registry just stays empty and load returns false.
        if (!(file = new File (filePath)).exists ())
        {
            return false;
        }
        
        // Try reading the file
        if (!readDocument (filePath))
        {
            return false;
        }

        // Do we have role support
        String key = getValue (StringDecoder.decode (""), "false");
        // The roles flag defaults to "false" when the file has no value for it.
        rolesEnabled = key.equals (StringDecoder.decode (""));
        
        try
        {
            // Get the node that represents the users
            Node usersNode = findNode (ELEM_USERS, 2);
            
            // Get a list of child nodes
            NodeList nodeList = usersNode.getChildNodes ();
            
            // Holds names that are already normalised, so the first occurrence of a name in the
            // file wins and later ones are logged and dropped.
            Set<String> names = new HashSet<String> ();
            
            // Read all users, skip duplicates
            for (int i = 0; i < nodeList.getLength (); i = i + 1)
            {
                Node node = nodeList.item (i);
                if (node.getNodeType () == Node.ELEMENT_NODE)
                {
                    Element userElement = (Element) node;
                    // A user element missing any of the four required attributes is logged and
                    // skipped rather than loaded with defaults.
                    if (userElement.hasAttribute (ATTR_NAME) && 
                            userElement.hasAttribute (ATTR_PASSWORD) && 
                            userElement.hasAttribute (ATTR_ENCRYPTED) &&
                            userElement.hasAttribute (ATTR_LEVEL))
                    {
                        UserEntry user = new UserEntry ();
                        user.name = userElement.getAttribute (ATTR_NAME);
                        user.password = userElement.getAttribute (ATTR_PASSWORD);
                        // A level that is not a number throws NumberFormatException, which ends
                        // the whole load through the catch block and keeps the users read so far.
                        user.level = Integer.parseInt (userElement.getAttribute (ATTR_LEVEL));
                        user.encrypted = userElement.getAttribute (ATTR_ENCRYPTED).equalsIgnoreCase (StringDecoder.decode (""));
                        
                        if (user.name != null)
                        {
                            // Names are lowercased and trimmed here, which lets the exact-match
                            // lookups (findUser, getUserLevel, setAllowedIP) find them when
                            // callers pass lowercase names.
                            user.name = user.name.toLowerCase ().trim ();
                        }
                        
                        // Is the IP attribute present
                        if (userElement.hasAttribute (ATTR_ALLOWED_IP))
                        {
                            user.allowedIP = userElement.getAttribute (ATTR_ALLOWED_IP);
                        }
                        else 
                        {
                            user.allowedIP = "";
                        }

                        if (userElement.hasAttribute (ATTR_LAST_ACCESS))
                        {
                            // An unreadable timestamp falls back to 0; save later replaces 0 with
                            // the current time.
                            user.lastAccess = FileUtils.parseLong (userElement.getAttribute (ATTR_LAST_ACCESS), 0);
                        }
                        else 
                        {
                            user.lastAccess = 0L;
                        }
                        
                        // avoid adding duplicates
                        if (!names.contains (user.name))
                        {
                            names.add (user.name);
                            users.add (user);
                        }
                        else 
                        {
                            Logger2.log (20000, this, 
                                    StringDecoder.decode ("") + user.name + StringDecoder.decode (""));
                        }
                    }
                    else 
                    {
                        Logger2.log (30000, this, 
                                StringDecoder.decode (""));
                    }
                }
            }
            
            // Do we have role support
            if (rolesEnabled)
            {
                // Get the node that represents the roles
                Node roleNode = findNode (StringDecoder.decode (""), 2);
                // A missing roles element is allowed even when roles are enabled; the role list
                // then stays empty.
                if (roleNode != null)
                {
                    NodeList list = roleNode.getChildNodes ();
                    
                    for (int i = 0; i < list.getLength (); i++)
                    {
                        Node childNode = list.item (i);
                        if (childNode.getNodeType () == Node.ELEMENT_NODE)
                        {
                            Element childElement = (Element) childNode;
                            // Role elements lacking either attribute are logged and skipped.
                            if (childElement.hasAttribute (StringDecoder.decode ("")) && childElement.hasAttribute (ATTR_LEVEL))
                            {
                                RoleEntry entry = new RoleEntry ();
                                entry.name = childElement.getAttribute (StringDecoder.decode (""));
                                entry.level = Integer.parseInt (childElement.getAttribute (ATTR_LEVEL));
                                roles.add (entry);
                            }
                            else 
                            {
                                Logger2.log (30000, this, StringDecoder.decode ("") );
                            }
                        }
                    }
                }
            }

            return true;
        }
        catch (Exception e)
        {
            // Any parse or DOM failure is logged at this level and reported as false; the
            // constructor ignores that result.
            Logger2.log (40000, this, e.getMessage ());
            return false;
        }
    }
    
    /**
     * Get the password corresponding to the given user
     */
    public String getPassword (String userName)
    {
        // Passes true, so the name must match exactly, including case.
        return lookupPassword (userName, true);
    }
    
    /**
     * Save the current document to the file
     */
    public boolean save ()
    {
        boolean rc = true;

        Logger2.log (10000, this, StringDecoder.decode ("") + filePath);
        
        // A fresh document is built on every call, so the file always mirrors the in-memory lists
        // and nothing else read by load is kept.
        document = createDocument ();
        
        // Create a root element
        Element root = document.createElement (StringDecoder.decode (""));
        document.appendChild (root);

        // Add the roles / user option here
        addElement (root, StringDecoder.decode (""), rolesEnabled + "", 1);
        
        // Add users to the node
        Element usersNode = document.createElement (ELEM_USERS);
        root.appendChild (createIndent (1));
        root.appendChild (usersNode);
        
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry user = (UserEntry) users.get (i);
            
            // Create an element for the user
            Element element = document.createElement (ELEM_USER);
            
            // Persist the authentication data in "Encrypted" state
            String password = user.password;
            // A plaintext password is converted before writing. The flag is set first so that
            // setPassword, called with the same plaintext, stores it as an encrypted entry. The
            // conversion also changes the in-memory entry, not just the file.
            if (!user.encrypted)
            {
                user.encrypted = true;
                user.setPassword (password);
            }
            
            // Set a default access time
            if (user.lastAccess == 0)
            {
                user.lastAccess = System.currentTimeMillis ();
            }
            
            // Add the information
            element.setAttribute (ATTR_NAME, user.name);
            element.setAttribute (ATTR_PASSWORD, user.password);
            element.setAttribute (ATTR_ALLOWED_IP, user.allowedIP == null ? "" : user.allowedIP);
            element.setAttribute (ATTR_LEVEL, user.level + "");
            element.setAttribute (ATTR_ENCRYPTED, user.encrypted + "");
            element.setAttribute (ATTR_LAST_ACCESS, user.lastAccess + "");
            
            // Add the node to the list
            usersNode.appendChild (createIndent (2));
            usersNode.appendChild (element);
        }
        // The indent nodes around elements only lay out the XML text; element order and content
        // are set by the appendChild calls.
        usersNode.appendChild (createIndent (1));
        
        // Do we have roles configured
        if (rolesEnabled)
        {
            Element rolesElement = document.createElement (StringDecoder.decode (""));
            root.appendChild (createIndent (1));
            root.appendChild (rolesElement);
            
            for (int i = 0; i < roles.size(); i++)
            {
                RoleEntry entry = roles.get (i);
                
                // Create an element for the role
                Element element = document.createElement ("role");
                
                // Add the information
                element.setAttribute (StringDecoder.decode (""), entry.name);
                element.setAttribute (ATTR_LEVEL, entry.level + "");
                
                // Add the node to the list
                rolesElement.appendChild (createIndent (2));
                rolesElement.appendChild (element);
            }
            rolesElement.appendChild (createIndent (1));
            
            Element assignmentElement = document.createElement (StringDecoder.decode (""));
            root.appendChild (createIndent (1));
            root.appendChild (assignmentElement);
            
            // Each assignment becomes one element holding the role name and the user name.
            for (int i = 0; i < roleAssignments.size(); i++)
            {
                TemplateEntry entry = roleAssignments.get (i);
                
                // Create an element for the role assignment
                Element element = document.createElement (StringDecoder.decode (""));
                
                // Add the information
                element.setAttribute (StringDecoder.decode (""), entry.roleName);
                element.setAttribute ("userName", entry.userName + "");
                
                // Add the node to the list
                assignmentElement.appendChild (createIndent (2));
                assignmentElement.appendChild (element);
            }
            assignmentElement.appendChild (createIndent (1));
        }
        
        root.appendChild (createIndent (0));
        
        // Save this to the disk
        writeDocument (filePath);
        return rc;
    }


    // Look for definition of public and if one is missing, add it
    public void ensurePublicRoles ()
    {
        // No point in adding 
        if (!rolesEnabled)
        {
            return;
        } 
        
        // Flag to indicate we have made changes
        boolean save = false;
        
        // Is the role defined
        int roleLevel = getRoleLevel (PUBLIC_ROLE);
        
        // Added the role if it is missing
        if (roleLevel == -1)
        {
            addRole (PUBLIC_ROLE, 0);
            save = true;
        }
        
        // Let us go over each individual and add roles, if they are missing
        for (int u = 0; u < users.size(); u++)
        {
            // getRolesForUser matches the user name exactly and drops assignments whose role is
            // not defined, so an assignment to a missing role does not count as found here.
            List<RoleEntry> rolesForUser = getRolesForUser (users.get (u).name);
            
            // Is the public role definitied
            boolean found = false;
            for (int r = 0; r < rolesForUser.size(); r++)
            {
                RoleEntry role = rolesForUser.get (r);
                // Here the role name must match exactly, while getRoleLevel above ignores case.
                if (role.name.equals (PUBLIC_ROLE))
                {
                    found = true;
                    break;
                }
            }
            
            if (!found)
            {
                TemplateEntry entry = new TemplateEntry ();
                entry.roleName = PUBLIC_ROLE;
                entry.userName = users.get (u).name;
                roleAssignments.add (entry);
                save = true;
            }
        }
        
        // Save this file if we made changes
        if (save)
        {
            save ();
        }
    }

    public String getFilePath ()
    {
        return filePath;
    }

    /**
     * Update the password, allowed address and last access time
     */
    public boolean updateUserLogin (HttpServletRequest request, String userName, String password, String IP)
    {
        // Updates the first user whose name matches ignoring case: new password, current time as
        // last access, and the allowed address trimmed (null becomes ""). Listeners get UPDATED
        // with the given request, which may be null. The change stays in memory until save.
        boolean rc = false;
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry user = (UserEntry) users.get (i);
            if (user.name.equalsIgnoreCase (userName))
            {
                user.setPassword (password);
                user.lastAccess = System.currentTimeMillis ();
                
                if (IP != null)
                {
                    user.allowedIP = IP.trim ();
                }
                else 
                {
                    user.allowedIP = "";
                }
                
                rc = true;
                notifyListeners (request, UserChangeAction.UPDATED, userName);
                break;
            }
        }
        return rc;
    }

    /**
     * Renames a user
     */
    public boolean renameUser (String oldName, String newName)
    {
        // Rejects null or empty names and names that differ only in case. The first user matching
        // oldName ignoring case is renamed to the lowercased newName. Role assignments keep the
        // old name and listeners are not told; returns false when no user matches.
        if (newName == null || newName.isEmpty ())
        {
            return false;
        }
        if (oldName == null || oldName.isEmpty ())
        {
            return false;
        }
        // Can't rename to the same name
        if (oldName.equalsIgnoreCase (newName))
        {
            return false;
        }
        
        boolean rc = false;
        for (Iterator<UserEntry> iter = users.iterator (); iter.hasNext ();)
        {
            UserEntry user = (UserEntry) iter.next ();
            if (user.name.equalsIgnoreCase (oldName))
            {
                rc = true;
                user.name = newName.toLowerCase ();
                break;
            }
        }
        return rc;
    }
    
    /**
     * Change the user's name in memory only
     */
    public boolean changeUserName (String userName, String newName)
    {
        // Unlike renameUser, the match is exact and newName is stored as given, without
        // lowercasing or checks.
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry user = (UserEntry) users.get (i);
            if (user.name.equals (userName))
            {
                user.name = newName;
                return true;
            }
        }
        return false;
    }

    /**
     * Add a user to the user list
     */
    public UserEntry addUser (String userName, String password, String IP, int level)
    {
        // Always marks the entry encrypted and passes no request, so listeners are not told.
        return createUser (userName, password, IP, level, true);
    }

    /**
     * Removes a user
     */
    public boolean removeUserRequest (HttpServletRequest request, String userName)
    {
        // Only an exact name match is found here.
        int pos = -1;
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry user = (UserEntry) users.get (i);
            if (user.name.equals (userName))
            {
                pos = i;
                break;
            }
        }
        
        // Remove the role assignments
        for (int i = roleAssignments.size () - 1; i >= 0; i--)
        {
            TemplateEntry entry = roleAssignments.get (i);
            if (entry.userName.equals (userName))
            {
                roleAssignments.remove (i);
            }
        }

        // Listeners are told before the entry is removed, so they can still look the user up
        // during the callback.
        if (pos >= 0)
        {
            notifyListeners (request, UserChangeAction.REMOVED, userName);
            users.remove (pos);
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Removes a user
     */
    public boolean removeUser (String userName)
    {
        // Works like removeUserRequest with a null request, so listeners receive null.
        return removeUserRequest ((HttpServletRequest) null, userName);
    }

	/**
     * Checks user/identity with the given password and returns the user's
     * access level, or -1 if the user is not known
     */
    public int authorize (String userName, String password, HttpServletRequest request)
    {
        // Get the client IP
        String clientIP = null;
        // Without a request the client address stays null and no address check is applied below.
        if (request != null)
        {
            clientIP = ClientAddress.getClientAddress (request);
        }
        
        
        int level = -1;
        boolean userFound = false;
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry entry = users.get (i);
            // Matches the name ignoring case and compares the password against getPassword
            // exactly.
            if (entry.name.equalsIgnoreCase (userName) && (userFound || entry.getPassword ().equals (password)))
            {
                // Check against IP restriction
                if (clientIP != null && clientIP.length () > 0)
                {
                    // An address mismatch skips only this entry, so a later entry with the same
                    // name can still match; if none does, the fallback provider is asked.
                    if (!entry.isAllowed (clientIP))
                    {
                        continue;
                    }
                }
                
                // User acces 
                level = entry.level;
                
                // Check to see if we have roles defined
                if (rolesEnabled)
                {
                    // Get a list of all the roles assigned
                    List<RoleEntry> rolesForUser = getRolesForUser (entry.name);
                    for (int j = 0; j < rolesForUser.size(); j++)
                    {
                        RoleEntry role = rolesForUser.get (j);
                        
                        // Combine the role access to user access levle
                        level = (level | role.level);
                    }
                }
                
                return level;
            }
        }
        // Reached only when no local entry accepted the credentials; without a provider the result
        // is -1.
        if (fallbackProvider != null)
        {
            level = fallbackProvider.checkRequest (userName, password, clientIP, request);
        }
        return level;
    }

    /**
     * Returns the same object until resetInstance replaces it.
     */
    public static UserRegistry getInstance ()
    {
        if (instance == null)
        {
            instance = new UserRegistry ();
        }
        return instance;
    }
    
    
    /**
     * Returns the role details
     */
    public List<RoleEntry> getRolesForUser (String userName)
    {
        // Assignments are matched by exact user name, and unknown role names are skipped. A role
        // assigned twice appears twice in the result.
        List<RoleEntry> list = new ArrayList<RoleEntry> ();
        for (int i = 0; i < roleAssignments.size(); i++)
        {
            TemplateEntry entry = roleAssignments.get (i);
            if (entry.userName.equals (userName))
            {
                RoleEntry role = findRole (roleAssignments.get (i).roleName);
                if (role != null)
                {
                    list.add (role);
                }
            }
        }
        return list;
    }
    

    /**
     * Return a list of all the roles
     */
    public List<String> listRoles ()
    {
        List<String> list = new ArrayList<String> ();
        for (int i = 0; i < roles.size(); i++)
        {
            // Relies on RoleEntry.toString for the text of each role.
            list.add (roles.get (i).toString ());
        }
        return list;
    }
    
    /**
     * Creates the registry and loads it from the file
     */
    private UserRegistry ()
    {
        // Both lists must exist before load, which appends roles and which later methods read.
        roles = new Vector<RoleEntry> (10);
        roleAssignments = new Vector<TemplateEntry> (10);
      
        // Load the registery
        load ();
    }
    
    public void setRolesEnabled (boolean rolesEnabled)
    {
        this.rolesEnabled = rolesEnabled;
    }
    
    public boolean isRolesEnabled ()
    {
        return rolesEnabled;
    }
	
    /**
     * Remove all duplicate users
     */
    public boolean removeDuplicateUsers ()
    {
    	// Records each name seen for the second or later time, then calls removeUser once for each
    	// record. removeUser deletes the first exact match, so the earliest entry goes and all
    	// role assignments for that name are dropped. For [alice, bob, alice] this leaves [bob,
    	// alice] and returns true.
    	Set<String> set = new HashSet<String> ();
    	List<String> listToDelete = new ArrayList<String> ();
    	for (int i = 0; i < users.size(); i++)
        {
    	    UserEntry user = (UserEntry) users.get (i);
    		if (set.contains (user.name))
    		{
    		    listToDelete.add (user.name);
    		}
    		else 
    		{
    		    set.add (user.name);
    		}
        }
    	// Remove each one of them
    	for (int i = 0; i < listToDelete.size (); i++)
    	{
    	    removeUser (listToDelete.get (i));
    	}
    	return listToDelete.size () > 0;
    }
    

    /**
     * Adds a role and its level (access)
     */
    public void addRole (String roleName, int roleLevel)
    {
        // No duplicate check is made; lookups by name use the first matching role.
        RoleEntry entry = new RoleEntry ();
        entry.name = roleName;
        entry.level = roleLevel;
        roles.add (entry);
    }
    
    /**
     * Gets the level for the specific role
     */
    public int getRoleLevel (String roleName)
    {
        // Matches ignoring case; -1 means the role is missing, which ensurePublicRoles relies on.
        for (int i = 0; i < roles.size(); i++)
        {
            if (roles.get (i).name.equalsIgnoreCase (roleName))
            {
                return roles.get (i).level;
            }
        }
        return -1;
    }
    

    /**
     * Register an object to listen 
     */
    public void addListener (UserChangeListener listener)
    {
        if (listeners == null)
        {
            listeners = new ArrayList<UserChangeListener> ();
        }
        listeners.add (listener);
    }
    
    
    /**
     * Inform all registered listeners about a change to a user
     */
    private void notifyListeners (HttpServletRequest request, UserChangeAction action, String userName)
    {
        if (listeners == null)
        {
            return;
        }
        // Listeners run one after another in the order they were registered, on the caller's
        // thread, and an exception from one ends notification for the rest.
        for (Iterator<UserChangeListener> iter = listeners.iterator (); iter.hasNext ();)
        {
            UserChangeListener listener = (UserChangeListener) iter.next ();
            listener.handle (request, action, userName);
        }
    }
    
    
    /**
     *  Return a list of all the user names
     */
    public String[] getUserNames ()
    {
        // Gives names in list order, as a new array that later changes to the list do not affect.
        String[] names = new String[users.size ()];
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry user = (UserEntry) users.get (i);
            names[i] = user.name;
        }
        return names;
    }

    /**
     * This object is a fall back option for situations where an authentication
     * request comes in for an unknown user.
     */
    public void setFallbackProvider (FailureReasonResolver fallbackProvider)
    {
        this.fallbackProvider = fallbackProvider;
    }
    

    /**
     * Set the allowed address
     */
    public boolean setAllowedIP (String username, String IP)
    {
        // Needs an exact name match; a null address clears the restriction by storing "".
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry user = (UserEntry) users.get (i);
            if (user.name.equals (username))
            {
                if (IP != null)
                {
                    user.allowedIP = IP.trim ();
                }
                else 
                {
                    user.allowedIP = "";
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Load the IP / Address range for the given username
     */
    public String getAllowedIPByName (String username)
    {
        // Matches ignoring case and turns a null address into "". An unknown name goes to the
        // fallback provider; without one the result is "".
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry user = (UserEntry) users.get (i);
            if (user.name.equalsIgnoreCase (username))
            {
                return user.allowedIP == null ? "" : user.allowedIP;
            }
        }
        if (fallbackProvider != null)
        {
            return fallbackProvider.resolveExpected (username);
        }
        return "";
    }

    /**
     * Lookup to find if this password exists
     */
    public String lookupPassword (String value, boolean userAsKey)
    {
        // userAsKey picks the comparison: true needs an exact name match, false ignores case. Both
        // compare against the user name, and the fallback provider is asked only when nothing
        // matches.
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry entry = (UserEntry) users.get (i);

            if (userAsKey)
            {
                if (entry.name.equals (value))
                {
                    return entry.getPassword ();
                }
            }
            else
            {
                if (entry.name.equalsIgnoreCase (value))
                {
                    return entry.getPassword ();
                }
            }
        }
        if (fallbackProvider != null)
        {
            return fallbackProvider.resolveValueName (value);
        }
        return null;
    }
    
    
    /**
     * Find a user
     */
    private UserEntry findUser (String username)
    {
        // Exact comparison, so the name's case must match what was stored.
        for (int i = 0; i < users.size(); i = i + 1)
        {
            UserEntry user = (UserEntry) users.get (i);
            if (user.name.equals (username))
            {
                return user;
            }
        }
        return null;
    }
    
    
    /**
     * Set the allowed address
     */
    public boolean setAllowedIPByLevel (int level, String IP)
    {
        // Updates every user at the given level, not only the first, and returns true if at least
        // one changed.
        boolean rc = false;
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry user = (UserEntry) users.get (i);
            if (user.level == level)
            {
                if (IP != null)
                {
                    user.allowedIP = IP.trim ();
                }
                else 
                {
                    user.allowedIP = "";
                }
                rc = true;
                // continue the loop
            }
        }
        return rc;
    }
    
    
    /**
     * Load the IP / Address range for the given level
     */
    public String getAllowedIPByLevel (int level)
    {
        // Returns the address of the first user at that level only, or "" when no user has that
        // level.
        String result = "";
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry user = (UserEntry) users.get (i);
            if (user.level == level)
            {
                // Return the first result
                return user.allowedIP == null ? "" : user.allowedIP;
            }
        }
        return result;
    }
    
    /**
     * Add a user to the list
     */
    public UserEntry createUser (HttpServletRequest request, String name, String password, String IP, int level, boolean encrypted)
    {
        // An existing user with the exact same name is updated in place and keeps its last access
        // time; otherwise a new entry is appended. The name is stored as given, without
        // lowercasing.
        UserEntry user = null;
        if ((user = findUser (name)) == null)
        {
            user = new UserEntry ();
            users.add (user);
        }

        // The encrypted flag is set before setPassword so the password is stored to match it.
        user.encrypted = encrypted;
        user.name = name;
        user.allowedIP = IP == null ? "" : IP;
        user.level = level;
        user.setPassword (password);
        
        // Listeners are told about an added user only when a request is supplied.
        if (request != null)
        {
            notifyListeners (request, UserChangeAction.ADDED, name);
        }
        
        return user;
    }
    
    /**
     * Add a user to the list without a request
     */
    public UserEntry createUser (String name, String password, String IP, int level, boolean encrypted)
    {
        return createUser (null, name, password, IP, level, encrypted);
    }

    public int getUserLevel (String userName)
    {
        // Exact name match; -1 when the user is unknown.
        int rc = -1;
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry user = (UserEntry) users.get (i);
            if (user.name.equals (userName))
            {
                rc = user.level;
                break;
            }
        }
        return rc;
    }
    
    
    /**
     * Return a list of usernames at a specific level
     */
    public List<String> getUserNamesByLevel (int level)
    {
        List<String> list = new ArrayList<String> ();
        for (Iterator<UserEntry> iter = users.iterator (); iter.hasNext ();)
        {
            UserEntry user = (UserEntry) iter.next ();
            if (user.level == level)
            {
                list.add (user.name);
            }
        }
        return list;
    }
    
    /**
     * Count of multiple users at a given level
     */
    public int countUsersAtLevel (int level)
    {
        int counter = 0;
        for (int i = 0; i < users.size(); i++)
        {
            UserEntry u = users.get (i);
            if (u.level == level)
            {
                counter++;
            }
        }
        return counter;
    }
    
    // Assignment of a role to a user
    class TemplateEntry 
    {
        private String roleName;
        private String userName;
    }
    
}
