/*
 * Runs an interactive text console over the shared UserRegistry instance. main builds one console,
 * prints the registry's file path, then calls runCommand repeatedly until it returns false. Each
 * round prints a set of lines, some of which depend on whether roles are enabled, and reads one
 * choice through FileUtil.prompt. It then runs one action: adding a user, listing users with their
 * level, allowed IP and roles, printing a file, switching roles on or off, listing roles or adding
 * a role. Every change to the registry is followed by a save call.
 */
package com.velronia.sradef.console;

import com.velronia.exception.ProcessingException;
import com.velronia.sradef.config.UserRegistry;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtil;

import java.util.List;

public class TemplateConsole
{
	/**
	 * Set once in the constructor from UserRegistry.getInstance(); main also reads it directly to
	 * print the file path.
	 */
	private UserRegistry store;
	
	public TemplateConsole()
	{
		store = UserRegistry.getInstance();
	}
	
	/**
	 * Handles one round; false ends the loop in main, true keeps it going.
	 */
	private boolean runCommand(){

		// Determine if this store has roles enabled.
		boolean hasRoles = store.isRolesEnabled();

		
		System.out.println(unnamed.D.k(""));
		System.out.println(unnamed.D.k(""));
		System.out.println(unnamed.D.k(""));
		System.out.println(unnamed.D.k(""));

		// Which extra lines get printed follows the roles flag read above, so the printed lines
		// change after roles are switched on or off.
		if (hasRoles){
			System.out.println(unnamed.D.k(""));
			System.out.println(unnamed.D.k(""));
			System.out.println(unnamed.D.k(""));		
		}else{
			System.out.println(unnamed.D.k(""));
		}
		System.out.println(unnamed.D.k(""));
		
		String c = FileUtil.prompt(unnamed.D.k(""), unnamed.D.k(""));
		
		if (c.equals(unnamed.D.k(""))){
			return false;
		}
		
		if (c.equals("")){
			String name = FileUtil.prompt(unnamed.D.k(""), "");
			String addr = FileUtil.prompt(unnamed.D.k(""), "");
			String password = FileUtil.prompt(unnamed.D.k(""), "");
			int key = 0;
			try
			{
				// A level that is not an integer prints an error and returns false, which ends the
				// loop in main rather than only skipping this entry.
				key = Integer.parseInt(FileUtil.prompt(unnamed.D.k(""), ""));
			}
			catch (NumberFormatException nfe) 
			{
				System.err.println(unnamed.D.k(""));
				return false;
			}
			store.addUserWithLevel(name, addr, password, key);
			store.save();
		}else
		if (c.equals(unnamed.D.k(""))){
			String name = FileUtil.prompt(unnamed.D.k(""), "");
			String addr = FileUtil.prompt(unnamed.D.k(""), "");
			String password = FileUtil.prompt(unnamed.D.k(""), "");

			// Only saved when addUserWithIP reports success; otherwise only a message is printed.
			if (store.addUserWithIP(name, addr, password)){
				System.out.println(unnamed.D.k(""));
				store.save();
			}else{
				System.out.println(unnamed.D.k(""));
			}			
		}else
		if (c.equals(unnamed.D.k(""))){
			String [] list = store.getUserNames();
			
			// A null name array gets its own message, so the loop below never runs on null.
			if (list == null){
				System.out.println(unnamed.D.k(""));
			}else{
				System.out.println(unnamed.D.k("") + list.length + unnamed.D.k(""));
				for(int i=0; i < list.length; i++){
					String line = list[i] + unnamed.D.k("") + store.getUserLevel(list[i]) + unnamed.D.k("") + store.getAllowedIPByName(list[i]) + unnamed.D.k("");
					// Role names are added to each line only while roles are enabled.
					if (store.isRolesEnabled()){
						List roles = store.getRolesForUser(list[i]);					
						line += unnamed.D.k("");
						for (int j=0; j < roles.size(); j++){
							line += ((Role)roles.get(j)).getName() + unnamed.D.k("");
						}
					}
					System.out.println(line);
				}
				System.out.println("");
			}
		}else
		if (c.equals(unnamed.D.k(""))){
			String path = FileUtil.prompt(unnamed.D.k(""), "");
			System.out.println("");
			
			// Files with the encryptor's suffix are read through readEncryptedFile first; if that
			// throws ProcessingException, the same plain readFile call used for other files is the
			// fallback.
			if (path.endsWith(FileEncryptor.ENCRYPTED_SUFFIX)){
				try{
					System.out.println(unnamed.D.k("") + FileUtil.readEncryptedFile(path));
				}catch(ProcessingException pe){
					System.out.println(unnamed.D.k("") + FileUtil.readFile(path, 32));
				}
			}else{
				System.out.println(unnamed.D.k("") + FileUtil.readFile(path, 32));
			}
			System.out.println("");
			System.out.println("");
		}else
		if (c.equals(unnamed.D.k(""))){
			store.setRolesEnabled(true);
			
			// Public roles are ensured after enabling and before the save, so the saved state
			// holds both changes.
			store.ensurePublicRoles();
			store.save();
			
			System.out.println(unnamed.D.k(""));			
		}else
		if (c.equals(unnamed.D.k(""))){
			store.setRolesEnabled(false);
			store.save();
			System.out.println(unnamed.D.k(""));			
		}else
		if (c.equals(unnamed.D.k(""))){
			List roles = store.listRoles();
			
			for(int i=0; i < roles.size(); i++){
				System.out.println((String)roles.get(i));
			}
		}else
		if (c.equals(unnamed.D.k(""))){
			String role = FileUtil.prompt(unnamed.D.k(""), "");
			String level = FileUtil.prompt(unnamed.D.k(""), "");
			
			// The role is added only when it has a non-empty name and the level passes
			// FileUtil.isInteger; otherwise nothing happens and no message is printed.
			if (role.length() > 0 && FileUtil.isInteger(level)){
				store.addRole(role, Integer.parseInt(level));
				store.save();
			}
		}
		
		// Every branch that does not return earlier, and any choice that matches no branch, falls
		// through to here and keeps the loop going.
		return true;
	}
	
	
	public static void main(String [] args){
		TemplateConsole console = new TemplateConsole();
		System.out.println(unnamed.D.k("") + console.store.getFilePath());
			
		System.out.println(unnamed.D.k(""));
		System.out.println(unnamed.D.k(""));
		
		while(console.runCommand()){
			System.out.println(unnamed.D.k(""));
		}
	}
}
