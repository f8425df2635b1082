/*
 * JAXB-mapped record of a queue name, popped and put values, and a worker name. The XmlElement
 * annotations bind the private fields directly, and each field has a plain getter and setter.
 */
package com.quabelor.qless.job;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jobHistory")
public class JobHistory
{
    @XmlElement
    private String q;
    @XmlElement
    private long popped;
    @XmlElement
    private long put;
    @XmlElement
    private String worker;

    public String getQ()
    {
        return q;
    }

    public void setQ(String q)
    {
        this.q = q;
    }

    public long getPopped()
    {
        return popped;
    }

    public void setPopped(long popped)
    {
        this.popped = popped;
    }

    public long getPut()
    {
        return put;
    }

    public void setPut(long put)
    {
        this.put = put;
    }

    public String getWorker()
    {
        return worker;
    }

    public void setWorker(String worker)
    {
        this.worker = worker;
    }
}
