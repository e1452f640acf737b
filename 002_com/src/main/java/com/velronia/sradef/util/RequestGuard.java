package com.velronia.sradef.util;

import com.velronia.sradef.servlet.helper.AuthWorker;
import com.velronia.sradef.web.Checker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestGuard {
   private static RequestGuard instance = null;
   private Checker loginChecker = null;

   /**
    * Checks whether the current request is to go through.
    * @param worker AuthWorker
    * @param request HttpServletRequest
    * @param response HttpServletResponse
    * @return boolean true means go through, false means reject the request.
    */
   public boolean check(AuthWorker worker, HttpServletRequest request, HttpServletResponse response) {
      if (worker == null) return false;

      if (loginChecker != null) {
         return loginChecker.check(worker, request, response);
      } else {
         return false;
      }
   }

   public Checker setLoginChecker(Checker newChecker) {
      Checker old = this.loginChecker;
      this.loginChecker = newChecker;
      return old;
   }

   private RequestGuard() {
      // Singleton pattern, so private constructor. See getInstance() for usage
   }

   public static RequestGuard getInstance() {
      if (instance == null) {
         instance = new RequestGuard();
      }
      return instance;
   }
}
