package com.velronia.wefmanager.actions2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.model.Attribute2;
import com.velronia.sradef.servlet.ServiceDispatcher;

import unnamed.StringDecoder;

/**
 * Responsible for registering all the actions.
 */
public class ActionRegistry {

	/**
	 * Registers all the actions.
	 */
	public void registerActions() {
		
		Attribute2 a = null;

		a = new Attribute2();
		a.setText(FileUtil2.resolveName(StringDecoder.decode("")));
		a.setCount(0);
		a.setDescription(new DirectoryBrowseAction().getClass().getName());
		ServiceDispatcher.getInstance().addRoute(a);

		a = new Attribute2();
		a.setText(FileUtil2.resolveName(StringDecoder.decode("")));
		a.setCount(0);
		a.setDescription(new StopAction().getClass().getName());
		ServiceDispatcher.getInstance().addRoute(a);

		a = new Attribute2();
		a.setText(FileUtil2.resolveName(StringDecoder.decode("")));
		a.setCount(0);
		a.setDescription(new StartAction().getClass().getName());
		ServiceDispatcher.getInstance().addRoute(a);

		a = new Attribute2();
		a.setText(FileUtil2.resolveName(StringDecoder.decode("")));
		a.setCount(0);
		a.setDescription(new UpdateAction().getClass().getName());
		ServiceDispatcher.getInstance().addRoute(a);

		a = new Attribute2();
		a.setText(StringDecoder.decode(""));
		a.setCount(0);
		a.setDescription(new DiagnosticAction().getClass().getName());
		ServiceDispatcher.getInstance().addRoute(a);

		a = new Attribute2();
		a.setText(FileUtil2.resolveName(StringDecoder.decode("")));
		a.setCount(0);
		a.setDescription(new ImportAction().getClass().getName());
		ServiceDispatcher.getInstance().addRoute(a);

		a = new Attribute2();
		a.setText(StringDecoder.decode(""));
		a.setCount(0);
		a.setDescription(new AcceleratedInfoAction().getClass().getName());
		ServiceDispatcher.getInstance().addRoute(a);

	} 

}
