package com.dalverix.taurus.text;

import com.dalverix.commons.util.Filter;
import com.dalverix.commons.util.Processor;
import com.dalverix.commons.util.Transformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every filter, transformer and processor in one list in the order added, so a filter sees
 * the output of transformers added before it. The parent lists are filled too, but process(Object),
 * which TextReader and TextWriter call, runs the sequence.
 */
public class SequenceProcessor extends IOProcessor
{
  private List processorList = new ArrayList();

  public void addFilter(Filter filter) {
    super.addFilter(filter);
    this.processorList.add(filter);
  }

  public void addTransformer(Transformer transformer)
  {
    super.addTransformer(transformer);
    this.processorList.add(transformer);
  }
  public void addProcessor(Processor processor) {
    super.addProcessor(processor);
    this.processorList.add(processor);
  }

  public Object process(Object obj) {
    return process(obj == null ? null : obj.toString());
  }

  /**
   * Runs the sequence on the line. An empty list returns the line unchanged.
   */
  public String process(String line) {
    if (!(this.processorList.isEmpty())) {
      Object tmp = line;
      for (int i = 0; i < this.processorList.size(); ++i) {
        Object p = this.processorList.get(i);
        if (p instanceof Filter) {
          if (!(((Filter)p).accept(tmp))) {
            return null;
          }
        } else if (p instanceof Transformer) {
          tmp = ((Transformer)p).transform(tmp);
        } else if (p instanceof Processor) {
          ((Processor)p).execute(tmp);
        }
      }

      // Unlike the parent, a null result stays null instead of becoming "".
      if (tmp != null)
        line = tmp.toString();
      else
        line = null;
    }

    return line;
  }
}
