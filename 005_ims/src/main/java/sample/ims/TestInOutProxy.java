/*
 * Command-line driver that builds an INOUTMSG with a transaction code, three customer entries and
 * a count. It trims the message's byte buffer to its reported size, sends it through InOutImpl,
 * and prints the returned count and customers. Every exception is caught: an
 * IMSDFSMessageException prints its DFS message, and anything else prints the exception itself.
 */
package sample.ims;

import com.ibm.connector2.ims.ico.IMSDFSMessageException;

import sample.ims.data.INOUTMSG;
import sample.ims.data.Inoutmsg_ws__customer;

public class TestInOutProxy
{
   public static void main(java.lang.String[] args)
   {
       try
       {
           // 1.  Build the input beans
           INOUTMSG input = new INOUTMSG();

           // set the initial size
           int sz = input.getSize();
           // Size is read before any field is set, so it can be compared with the adjusted size
           // printed later.
           System.out.println("\nInitial size of input message is: " + sz);

           // 2a. set the IMS transaction code
           input.setWs__zz((short)0);
           input.setWs__trcd("SKS7 "); // 5 byte transaction code
 
           // 2b. set the inputs in MFS
           Inoutmsg_ws__customer [] customers =
                      new Inoutmsg_ws__customer [3];
           Inoutmsg_ws__customer aCustomer1 = new Inoutmsg_ws__customer();
           aCustomer1.setWs__cust__name("Jane Doe");
           aCustomer1.setWs__cust__number("CN001");
           customers[0] = aCustomer1;
           Inoutmsg_ws__customer aCustomer2 = new Inoutmsg_ws__customer();
           aCustomer2.setWs__cust__name("John Roe");
           aCustomer2.setWs__cust__number("CN002");
           customers[1] = aCustomer2;
           Inoutmsg_ws__customer aCustomer3 = new Inoutmsg_ws__customer();
           aCustomer3.setWs__cust__name("Mary Major");
           aCustomer3.setWs__cust__number("CN003");
           customers[2] = aCustomer3;
           // The array holds exactly three entries, which matches the INDX value of 3 set next.
           input.setWs__customer(customers);
 
           // 2c. set the indx
           input.setIndx((short)3);  // 3 customers
           System.out.println("\nInitial value of INDX is: " + input.getIndx());

           // 3. adjust the buffer size to the initial size
           // first, retrieve the "bytes message" from the input bean
           byte [] bytes = input.getBytes(); 
           // Only the first getSize() bytes are copied, so the buffer set back into the bean is
           // exactly as long as the reported size.
           int size = input.getSize();
           byte [] newBytes = new byte[size];
           System.arraycopy(bytes, 0, newBytes, 0, size);

           // 4. now set the bytes message back into the input bean
           input.setBytes(newBytes);
	   // The length field is given the same trimmed size, so the message states its own length.
	   input.setWs__ll((short) size);

           System.out.println("\nAdjusted size of input message is: " + size);
           System.out.println("\nAdjusted size of INDX is: " + input.getIndx());

	   // The function code is set after trimming, so it is written into the trimmed buffer.
	   input.setWs__func__code("123456");

           // 5. invoke IMS
           InOutImpl proxy = new InOutImpl();

           INOUTMSG output = new INOUTMSG();
           // The proxy's constructor configures the connection factory, so creating it can also
           // throw a ResourceException.
           output = proxy.runInOut(input);            
 
           // 6. display
           short outndx = output.getIndx();

           System.out.println("\nOutput value of INDX is: " + outndx);
           Inoutmsg_ws__customer[] outArray = output.getWs__customer();
           // The loop runs as many times as the reply's INDX reports and reads that many entries
           // from the returned array.
           for(int i=0; i<outndx; i++)
              System.out.println("\n" + outArray[i].getWs__cust__name()+
                                          outArray[i].getWs__cust__number()
                                          );
       }
       catch(Exception e)
       {
           // DFS messages from IMS are printed by their text; every other failure is printed with
           // its toString.
           if (e instanceof IMSDFSMessageException)
           {
              System.out.println("\nIMS returned message: " 
		         + ((IMSDFSMessageException)e).getDFSMessage());
           }
           else
              System.out.println("\nIMS Connector exception is: " + e);
   }
  }
}
