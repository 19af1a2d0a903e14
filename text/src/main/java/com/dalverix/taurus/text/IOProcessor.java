/*
 * Runs one line object through three optional chains that are kept apart: filters decide whether
 * it is kept, processors are called with it, and transformers rewrite it. process(Object) calls
 * accept, then execute, then transform, and processToLine turns that result into a String. Each
 * list is created on its first add, so a getter can return null before anything is added.
 */
package com.dalverix.taurus.text;

import com.dalverix.commons.util.Filter;
import com.dalverix.commons.util.Processor;
import com.dalverix.commons.util.Transformer;

import java.util.ArrayList;
import java.util.List;

public class IOProcessor
{
  /**
   * Null and empty both mean no filter, so accept then lets every object through, null included.
   */
  protected List filters = null;
  protected List transformers = null;
  protected List processors = null;

  public boolean accept(Object line)
  {
    if ((this.filters == null) || (this.filters.isEmpty()))
      return true;

    // Filters run in the order added, and the first rejection ends the loop, so later filters are
    // not called.
    for (int i = 0; i < this.filters.size(); ++i) {
      Filter filter = (Filter)this.filters.get(i);
      if (!filter.accept(line)) {
        return false;
      }
    }
    return true;
  }

  public void addFilter(Filter filter) {
    if (this.filters == null) {
      this.filters = new ArrayList(2);
    }
    this.filters.add(filter);
  }

  public void addProcessor(Processor processor) {
    if (this.processors == null) {
      this.processors = new ArrayList(2);
    }
    this.processors.add(processor);
  }

  public void addTransformer(Transformer transformer) {
    if (this.transformers == null) {
      this.transformers = new ArrayList(2);
    }
    this.transformers.add(transformer);
  }

  public void execute(Object line) {
    if ((this.processors == null) || (this.processors.isEmpty())) {
      return;
    }

    // Every processor gets the same object, still untransformed.
    for (int i = 0; i < this.processors.size(); ++i) {
      Processor processor = (Processor)this.processors.get(i);
      processor.execute(line);
    }
  }

  public List getFilters()
  {
    return this.filters;
  }

  public List getProcessors() {
    return this.processors;
  }

  public List getTransformers() {
    return this.transformers;
  }

  /**
   * Processors run before transformers, so they see the raw line. The result is null when a filter
   * rejects, or when obj is null and no transformer is set.
   */
  public Object process(Object obj) {
    if (accept(obj)) {
      execute(obj);
      return transform(obj);
    }
    return null;
  }

  public String processToLine(Object obj) {
    obj = process(obj);
    if (obj instanceof String)
      return ((String)obj);
    if (obj == null) {
      return null;
    }
    return obj.toString();
  }

  public Object transform(Object line) {
    if ((this.transformers == null) || (this.transformers.isEmpty())) {
      return line;
    }

    // Each transformer receives the previous one's output: A then B on x gives B(A(x)).
    Object tmp = line;
    for (int i = 0; i < this.transformers.size(); ++i) {
      Transformer transformer = (Transformer)this.transformers.get(i);
      tmp = transformer.transform(tmp);
    }
    // A null from the chain becomes "", so a null from process comes from a rejection or from a
    // null input with no transformers.
    if (tmp != null) {
      return tmp;
    }
    return "";
  }
}
