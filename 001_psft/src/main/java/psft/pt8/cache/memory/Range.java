package psft.pt8.cache.memory;

public class Range{
    
    /**
     * Math.round gives capacity 1050 for size 1000 and 11 for size 10; the capacity is never below
     * size+1, so size 1 gives 2.
     */
    Range(long start, long size,int channelId){
        this.start = start;
        this.size = size;
        // reserve 5% headroom so the range can be reused for slightly larger values
        capacity = Math.max(Math.round(size*1.05), size+1);
        this.channelId = channelId;
    }
    int channelId = -1;
    long start =0;
    boolean isValid = true;
    long size = 0;
    long capacity =0;
    /**
     * Strictly greater: a capacity of 1050 takes up to 1049 bytes.
     */
    boolean satisfies(long size){
        return this.capacity>size? true:false;
    }
    
    /**
     * END is start+size, the end of the current data, not of the capacity.
     */
    public String toString(){
        return new StringBuffer()
					.append("START--")
					.append(start)
					.append(";")
					.append("END--")
					.append(start+size)
					.append(";")
					.append("CAPACITY--")
					.append(capacity)
					.append(";\n")
                    .append("isValid--")
                    .append(isValid)
                    .append(";\n").toString();
    }
}
