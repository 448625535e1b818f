/*
 * Runs a chain of transformers from a Spring XML file over one input file inside a real Mule
 * context. Each comma-separated bean name in the third argument is looked up as a Transformer,
 * bound to the context, initialised and queued in order. The chain is then applied to a message
 * whose payload is the input File. An InputStream result is copied to the fourth argument,
 * replacing any existing file, and any other result is printed. The Mule context is disposed even
 * when a step throws.
 */
package org.mule.transformers.xls;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.Transformer;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;

/**
 * Runs transformers configured as Spring beans over a workbook, in a real Mule context, as a flow
 * would. Arguments: CONFIG.xml INPUT BEAN[,BEAN...] [OUTPUT]
 */
public class XlsExample {

	public static void main(String[] args) throws Exception {
		MuleContext context = new DefaultMuleContextFactory().createMuleContext();
		try (GenericXmlApplicationContext beans = new GenericXmlApplicationContext(new FileSystemResource(args[0]))) {
			List<Transformer> transformers = new ArrayList<Transformer>();
			for (String name : args[2].split(",")) {
				Transformer transformer = beans.getBean(name, Transformer.class);
				// The context is set before initialise, the same order the test's run helper uses.
				transformer.setMuleContext(context);
				transformer.initialise();
				transformers.add(transformer);
			}
			MuleMessage message = new DefaultMuleMessage(new File(args[1]), context);
			message.applyTransformers(new DefaultMuleEvent(message, MessageExchangePattern.REQUEST_RESPONSE,
					new Flow("example", context)), transformers);
			if (message.getPayload() instanceof InputStream) {
				// args[3] is read only on this branch, so a stream result with just three
				// arguments throws ArrayIndexOutOfBoundsException here.
				Files.copy((InputStream) message.getPayload(), Paths.get(args[3]), StandardCopyOption.REPLACE_EXISTING);
			} else {
				System.out.println(message.getPayload());
			}
		} finally {
			context.dispose();
		}
	}
}
