package com.velronia.icapclient.resolver;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Group the string resolvers into a chain. The resolvers are traversed in the add order. The
 * first resolver to return a non-null value is used.
 * 
 *
 */
public class ResolverChain {

  private List<StringResolver> resolvers = new ArrayList<StringResolver>();

  // --------------------------------------------------------------------
  // Singleton
  // --------------------------------------------------------------------

  private static ResolverChain instance = null;

  public static ResolverChain getInstance() {
    if (instance == null) {
      instance = new ResolverChain();
    }
    return instance;
  }

  public String resolve(String x) {
    for (StringResolver r : resolvers) {
      String x1 = r.resolve(x);
      if (x1 != null) {
        return x1;
      }
    }

    return null;
  }

  private ResolverChain() {
    resolvers.add(new FirstTokenResolver());
  }
}
