/*
 * Passes every request straight through. On init it starts a background daemon thread that
 * connects a database context, compiles the OOTB JSON dictionary, then triggers the dictionary
 * updater: on cloud by constructing a PLMDictionaryManager, otherwise by looking up the "Document"
 * class. The context is pushed before this work and popped in a finally block. Any failure is only
 * printed, so filtering continues either way.
 */
package com.lanvebex.iPLMDictionary_ws;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJson;
import com.lanvebex.plmdictionary.model.PLMDictionaryManager;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.Date;

import matrix.db.Context;

public class IPLMDictionaryFilterOOTB implements Runnable, Filter
{
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Initialize the dictionary in the background so that startup is not blocked
		Thread thread = new Thread(this);
		// Daemon, so this thread cannot keep the JVM alive at shutdown if initialization hangs.
		thread.setDaemon(true);
		thread.setPriority(Thread.currentThread().getPriority());
		thread.start();
	}

	@Override
	public void run()
	{
		try (Context ctx = new Context(""))
		{
			ctx.setPassword("");
			ctx.setUser("");
			ctx.connect();
			ContextUtil.pushContext(ctx);
			try
			{
				IPLMDictionaryJson iPLMDictionaryJson = new IPLMDictionaryJson(ctx);
				// A false result is logged as an earlier initialization, not as an error.
				if (iPLMDictionaryJson.compileDictionary("OOTB", false))
					System.out.println(new Date().toString() + " [IPLMDictionaryFilterOOTB]:>> The Json OOTB dictionary is now successfully initialized.");
				else
					System.out.println(new Date().toString() + " [IPLMDictionaryFilterOOTB]:>> The Json OOTB dictionary was already initialized.");

				if(PLMDictionaryManager.dynamicDictionaryOnCloud())
				{
					new PLMDictionaryManager();
				}
				else
				{
					IPLMDictionaryPublicFactory iPLMDictionaryPublicFactory = new IPLMDictionaryPublicFactory();
					iPLMDictionaryPublicFactory.getDictionary().getClass(ctx, "Document");
				}
				System.out.println(new Date().toString() + " [IPLMDictionaryFilterOOTB]:>> Updater successfully triggered.");
			}
			finally
			{
				// Popped in finally so that a failed compile or updater trigger does not leave the
				// context pushed.
				ContextUtil.popContext(ctx);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
