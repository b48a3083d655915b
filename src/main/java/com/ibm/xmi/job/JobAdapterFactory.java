/*
 * Supplies the framework with Job's reader and object-writer adapters, and gives no declaration
 * writer.
 */
package com.ibm.xmi.job;

import com.ibm.xmi.framework.AdapterFactory;
import com.ibm.xmi.framework.DeclarationWriterAdapter;
import com.ibm.xmi.framework.ObjectWriterAdapter;
import com.ibm.xmi.framework.ReaderAdapter;

public class JobAdapterFactory extends AdapterFactory {

  /**
   * Each call builds a new adapter, so no two calls share an adapter instance.
   */
  public ReaderAdapter createReaderAdapter () 
  {
      return new JobReaderAdapter ();
  }

  public ObjectWriterAdapter createObjectWriterAdapter ()
  {
      return new JobWriterAdapter ();
  }

  public DeclarationWriterAdapter createDeclarationWriterAdapter ()
  {
    return null;
  }  

}
