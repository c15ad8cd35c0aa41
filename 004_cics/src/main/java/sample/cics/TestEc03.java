package sample.cics;

import sample.cics.data.DateContainer;
import sample.cics.data.EC03ChannelRecord;
import sample.cics.data.InputContainer;
import sample.cics.data.LengthContainer;
import sample.cics.data.OutputContainer;
import sample.cics.data.TimeContainer;

/**
 * The Class TestEc03.
 */
public class TestEc03 {
	
	/**
	 * The main method.
	 * @param args the arguments
	 */
	public static void main(String[] args) 
	{
		try {
				// The constructor builds the connection factory, so binding errors surface here.
				Ec03Impl test = new Ec03Impl();
				
				// create input containers and populate them, if needed
				InputContainer inputContainer = new InputContainer();
				// At most 16 characters, or an IllegalArgumentException is thrown; "Boo" is stored
				// padded with spaces to 16.
				inputContainer.setInputContainer_inputcontainer("Boo");
				// create ECI channel record and then add the input containers to it
				EC03ChannelRecord inputRecord = new EC03ChannelRecord();
				// The text is copied into the channel now, so later changes to inputContainer are
				// not sent.
				inputRecord.setInputContainer(inputContainer);
				// invoke the EC03 RPC call
				EC03ChannelRecord output = test.invoke(inputRecord);
				// do something with the output record
				System.out.println(output);
				System.out.println();
		
				// retrieve and use output containers and/or the input containers if needed
				DateContainer dc = (DateContainer)output.getDateContainer();
				// Each getter returns null when the reply channel lacks that container.
				if(dc != null)
					System.out.println(dc.getDatestring());
				TimeContainer tc = (TimeContainer)output.getTimeContainer();
				if(tc != null)
					System.out.println(tc.getTimestring());
				LengthContainer lc = (LengthContainer)output.getLengthContainer();
				if(lc != null)
					System.out.println(lc.getInputlength());
				OutputContainer oc = (OutputContainer)output.getOutputContainer();
				if(oc != null)
					System.out.println(oc.getOutputstring());
				inputContainer = (InputContainer)output.getInputContainer();
				if(inputContainer != null)
					System.out.println(inputContainer.getInputContainer_inputcontainer());				

		
		} catch (Exception e) {
			// Failures are only printed, and main still returns normally.
			e.printStackTrace();
		}		

	}
	

}
