/*
 * Gathers e-mail-like account names from the device's AccountManager and can ask a remote HTTP
 * endpoint to send a message to an address. getAccountEmail filters account names through isEmail,
 * while sendInvite builds a query string and reads the reply through getRemoteContent.
 */
package com.cydalin.mobilego.daemon.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class RemoteService
{
	private final char C_Mail = '@';

	private final char C_E = '.';

	public String[] getAccountEmail(Context context)
	{
		// Accounts of every type are read, and only names that pass isEmail are kept, in account
		// order.
		Account[] accounts = AccountManager.get(context).getAccounts();
		ArrayList emails = new ArrayList(accounts.length);
		int count = accounts.length;
		for (int i = 0; i < count; i++)
		{
			Account account = accounts[i];
			if (isEmail(account.name))
				emails.add(account.name);
		}
		return (String[]) emails.toArray(new String[0]);
	}

	private boolean isEmail(String name)
	{
		boolean valid = false;
		if (name != null)
		{
			// 查询@位置
			int at = name.indexOf('@');
			if (at > 0)
			{
				// 查询.位置
				int dot = name.indexOf('.', at + 1);
				if ((dot > 0) && (dot < -1 + name.length()))
					valid = true;
			}
		}
		return valid;
	}

	private static final String C_Email_SendUrl = "http://support.vendor.example/interface.php?m=send_mail";

	private static final String C_Email_ENCODING = "UTF-8";

	private static final char C_Email_Segregation = '&';

	/**
	 * Returns the whole body decoded as UTF-8 when the response code is 200, otherwise null; the
	 * connection is disconnected either way.
	 */
	private String getRemoteContent(String url) throws IOException
	{
		URL remoteUrl = new URL(url);
		HttpURLConnection connection = null;
		String content = null;
		try
		{
			connection = (HttpURLConnection) remoteUrl.openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// The loop body runs only once and returns.
				while (true)
				{
					try
					{
						for (int count = in.read(buffer); count > 0; count = in.read(buffer))
						{
							out.write(buffer, 0, count);
							out.flush();
						}
					} catch (IOException e)
					{
						throw e;
					}
					in.close();
					content = out.toString("UTF-8");
					out.close();
					return content;
				}
			}
		} finally
		{
			if (connection != null)
				connection.disconnect();
		}
		return content;
	}

	/**
	 * content and subject are URL-encoded as UTF-8 while email is appended as given; the result is
	 * true only if the trimmed reply is exactly "1".
	 */
	private boolean sendInvite(String email, String content, String subject) throws IOException
	{
		StringBuilder url = new StringBuilder("http://support.vendor.example/interface.php?m=send_mail");
		url.append('&');
		url.append("email");
		url.append('=');
		url.append(email);
		url.append('&');
		url.append("content");
		url.append('=');
		url.append(URLEncoder.encode(content, "UTF-8"));
		url.append('&');
		url.append("subject");
		url.append('=');
		url.append(URLEncoder.encode(subject, "UTF-8"));
		return "1".equals(getRemoteContent(url.toString() + "&is_ajax=1").trim());
	}
}
