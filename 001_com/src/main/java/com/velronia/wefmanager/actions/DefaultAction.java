package com.velronia.wefmanager.actions;

import unnamed.StringDecoder;

/**
 * Default action; it only redirects to a fixed page.
 */
public class DefaultAction extends BaseDiagnosticServlet {

   @Override
   public boolean process() {
      redirectTo(StringDecoder.decode("")); //$NON-NLS-1$
      return true;
   }
}
