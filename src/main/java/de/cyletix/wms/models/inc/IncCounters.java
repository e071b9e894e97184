/*
 * A plain holder for one counter's id, number, name and type, all set once by the constructor.
 */
package de.cyletix.wms.models.inc;

public class IncCounters {
    public int counterId;
    public String counterNum;
    public String counterName;
    public String counterType;
    public IncCounters(int id, String counterNum, String counterName, String counterType){
        this.counterId = id;
        this.counterNum = counterNum;
        this.counterName = counterName;
        this.counterType = counterType;
    }
}
