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

	public String[] getAccountEmail(Context paramContext)
	{
		Account[] localArray = AccountManager.get(paramContext).getAccounts();
		ArrayList localArrayList = new ArrayList(localArray.length);
		int i = localArray.length;
		for (int j = 0; j < i; j++)
		{
			Account localAccount = localArray[j];
			if (isEmail(localAccount.name))
				localArrayList.add(localAccount.name);
		}
		return (String[]) localArrayList.toArray(new String[0]);
	}

	private boolean isEmail(String paramString)
	{
		boolean bool = false;
		if (paramString != null)
		{
			// 查询@位置
			int i = paramString.indexOf('@');
			if (i > 0)
			{
				// 查询.位置
				int j = paramString.indexOf('.', i + 1);
				if ((j > 0) && (j < -1 + paramString.length()))
					bool = true;
			}
		}
		return bool;
	}

	private static final String C_Email_SendUrl = "http://support.vendor.example/interface.php?m=send_mail";

	private static final String C_Email_ENCODING = "UTF-8";

	private static final char C_Email_Segregation = '&';

	private String getRemoteContent(String url) throws IOException
	{
		URL localURL = new URL(url);
		HttpURLConnection localHttpURLConnection = null;
		String str1 = null;
		try
		{
			localHttpURLConnection = (HttpURLConnection) localURL.openConnection();
			if (localHttpURLConnection.getResponseCode() == 200)
			{
				InputStream localInputStream = localHttpURLConnection.getInputStream();
				ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
				byte[] arrayOfByte = new byte[1024];
				while (true)
				{
					try
					{
						for (int i = localInputStream.read(arrayOfByte); i > 0; i = localInputStream.read(arrayOfByte))
						{
							localByteArrayOutputStream.write(arrayOfByte, 0, i);
							localByteArrayOutputStream.flush();
						}
					} catch (IOException localIOException)
					{
						throw localIOException;
					}
					localInputStream.close();
					str1 = localByteArrayOutputStream.toString("UTF-8");
					localByteArrayOutputStream.close();
					return str1;
				}
			}
		} finally
		{
			if (localHttpURLConnection != null)
				localHttpURLConnection.disconnect();
		}
		return str1;
	}

	private boolean sendInvite(String paramString1, String paramString2, String paramString3) throws IOException
	{
		StringBuilder localStringBuilder = new StringBuilder("http://support.vendor.example/interface.php?m=send_mail");
		localStringBuilder.append('&');
		localStringBuilder.append("email");
		localStringBuilder.append('=');
		localStringBuilder.append(paramString1);
		localStringBuilder.append('&');
		localStringBuilder.append("content");
		localStringBuilder.append('=');
		String str = URLEncoder.encode(paramString2, "UTF-8");
		localStringBuilder.append(str);
		localStringBuilder.append('&');
		localStringBuilder.append("subject");
		localStringBuilder.append('=');
		String str1 = URLEncoder.encode(paramString3, "UTF-8");
		localStringBuilder.append(str1);
		return "1".equals(getRemoteContent(localStringBuilder.toString() + "&is_ajax=1").trim());
	}
}
