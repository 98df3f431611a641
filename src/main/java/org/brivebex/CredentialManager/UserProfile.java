/*
 * Keeps an in-memory, process-wide table from an identity string to its list of credential
 * strings. updateOngoingProfile fills the table. The lookups read it, some ignoring expiry and
 * some checking it against CertificateManager.CredentialsValidity. Every method is static
 * synchronized, so one class lock guards the shared table. Each method catches its own exceptions,
 * logs them and falls back to false, an empty Vector or null. Two lookups scan only keys
 * containing "CN=" for a credential that starts with a given prefix.
 */
package org.brivebex.CredentialManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.brivebex.TNProtocol.TSessionInfo;

public class UserProfile
{	
	static String ProfilesDB=CredentialsConfig.ProfilesDB;
	static File profileDir=new File(ProfilesDB);

	/**
	 * Keys are identity strings; values are ArrayLists of credential strings, kept free of
	 * duplicates by updateOngoingProfile.
	 */
	private static Hashtable userProfiles=new Hashtable();

	public static synchronized void updateOngoingProfile(String identity,String credential)
	{
		try
		{
			// An identity equal to TSessionInfo.CredAnyValueTerm is never stored; a null identity
			// throws, and the call only logs.
			if(TSessionInfo.CredAnyValueTerm!=null)
			if(identity.compareTo(TSessionInfo.CredAnyValueTerm)==0)return;

			if(!userProfiles.containsKey(identity))
				userProfiles.put(identity, new java.util.ArrayList());
			if(!((ArrayList)userProfiles.get(identity)).contains(credential))
			{	
				((ArrayList)userProfiles.get(identity)).add(credential);
				System.out.println("IACCESS: Updated user profile: "+identity+" with: "+credential+"");
			}
		}
		catch(Exception e)
		{
			System.err.println("IACCESS: EXCEPTION: UserProfile.updateOngoingProfile:"+e.toString());
		}
	}

	public static synchronized boolean contains(String identity,String credential)
	{
		boolean result=false;
		try
		{
			// An unknown identity yields a null list; the resulting exception is caught and
			// logged, and result stays false.
			result=((ArrayList)userProfiles.get(identity)).contains(credential);
		}
		catch(Exception e)
		{
			System.err.println("IACCESS: EXCEPTION: UserProfile.contains: "+e.toString());
		}
		return  result;
	}
	public static synchronized boolean contains(String credential,long sessionValidNotAfter)
	{
		boolean result=false;
		try
		{
			// The identity is the text before the first comma, e.g. "alice,admin" gives "alice";
			// with no comma, substring throws and the method returns false.
			String identity=credential.substring(0, credential.indexOf(','));
			result=((ArrayList)userProfiles.get(identity)).contains(credential);
			// Validity is stored as a decimal string, and the check is strict: a session limit of
			// 100 passes against a stored 200 but not against 100.
			if(result && CertificateManager.CredentialsValidity.containsKey(credential)
					&& sessionValidNotAfter<Long.parseLong((String)CertificateManager.CredentialsValidity.get(credential)))
				result=true;
			else
			{
				// unknown validity or expired credential
				result=false;
			}
		}
		catch(Exception e)
		{
			System.err.println("IACCESS: EXCEPTION: UserProfile.contains: "+e.toString());
		}
		return  result;
	}
	public static synchronized String getEntityLogicIDCredOfSSL(String identity)
	{
		String cred=null;
		boolean found=false;
		try
		{
			//go through all elements, under all cert keys find the cred one

			Enumeration allEntities=userProfiles.keys();
			while(allEntities.hasMoreElements())
			{
				String currentEntity=(String)allEntities.nextElement();
				if(currentEntity.indexOf("CN=")>-1)
				{
					// Within one entity the last matching credential wins, because the loop keeps
					// going after a match; the search stops at the first entity with any match, in
					// Hashtable enumeration order.
					Object[] currentEntityCreds=((ArrayList)userProfiles.get(currentEntity)).toArray();

					for(int i=0;i<currentEntityCreds.length;i++)
					{
						if(((String)currentEntityCreds[i]).startsWith(identity))
						{
							cred=new String((String)currentEntityCreds[i]);
							found=true;
						}
					}
					if(found)
						break;
				}
			}	
		}
		catch(Exception e)
		{
			System.err.println("IACCESS: EXCEPTION: CredentialManager.UserProfile.getEntityLogicIDCredOfSSL(): "+e);
		}
		return cred;
	}
	public static synchronized Vector getCredentials(String identity)
	{
		java.util.ArrayList foundCreds=null;
		java.util.Vector toReturn=new java.util.Vector();

		try
		{
			foundCreds=(java.util.ArrayList)userProfiles.get(identity);
			if(foundCreds!=null)
			{
				for(int i=0;i<foundCreds.size();i++)
					toReturn.addElement(foundCreds.get(i));
			}
		}
		catch(Exception e)
		{
			System.err.println("IACCESS: EXCEPTION: UserProfile.getCredentials: "+e);
		}
		return toReturn;
	}
	public static synchronized Vector getCredentials(String identity,long sessionValidNotAfter)
	{
		java.util.ArrayList foundCreds=null;
		java.util.Vector toReturn=new java.util.Vector();

		try
		{
			foundCreds=(java.util.ArrayList)userProfiles.get(identity);
			if(foundCreds!=null)
			{
				for(int i=0;i<foundCreds.size();i++)
				{
					// Credentials without a validity entry are skipped; an unparsable entry throws
					// and ends the loop, returning only what was collected before it.
					Object certVal=CertificateManager.CredentialsValidity.get(foundCreds.get(i));
					if(certVal!=null)
					{
						long certValidity=Long.parseLong((String)certVal);
						if(sessionValidNotAfter<certValidity)
							toReturn.addElement(foundCreds.get(i));
					}
				}
			}
		}
		catch(Exception e)
		{
			System.err.println("IACCESS: EXCEPTION: UserProfile.getCredentials: "+e);
		}
		return toReturn;
	}
	public synchronized static String getX500Name(String Identity)
	{
		try
		{
			Enumeration allEntities=userProfiles.keys();
			while(allEntities.hasMoreElements())
			{
				String nextEntity=(String)allEntities.nextElement();
				Object[] nextEntityCreds=((ArrayList)userProfiles.get(nextEntity)).toArray();
				for(int i=0;i<nextEntityCreds.length;i++)
				{
					// The key itself is returned, from the first matching entry in enumeration
					// order.
					if(nextEntity.indexOf("CN=")>-1)
						if(((String)nextEntityCreds[i]).startsWith(Identity))
							return new String(nextEntity);
				}
			}
		}
		catch(Exception e)
		{
			System.err.println("IACCESS: EXCEPTION: CredentialManager.UserProfile getX500Name: "+e.toString());
		}
		return null;
	}
}
