/*
 * Builds a SOAP security-token request for each of the six entries in tokenRequests, posts each
 * one to a login endpoint with the user's credentials, and merges the replies into one response
 * document. The first reply must be a complete response collection and becomes the base. The token
 * response found in each later reply is renamed and inserted before that collection's closing tag.
 * The method returns null when the first post fails or its reply is incomplete.
 */
package unnamed;

public class PassportTokenRequester {
	String[] tokenRequests = {
		" <wst:RequestSecurityToken Id=\"RST0\"> <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType> <wsp:AppliesTo> <wsa:EndpointReference> <wsa:Address>http://Passport.NET/tb</wsa:Address> </wsa:EndpointReference> </wsp:AppliesTo> </wst:RequestSecurityToken>",
		" <wst:RequestSecurityToken Id=\"RST1\"> <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType> <wsp:AppliesTo> <wsa:EndpointReference> <wsa:Address>messengerclear.live.com</wsa:Address> </wsa:EndpointReference> </wsp:AppliesTo> <wsse:PolicyReference URI=\"MBI_KEY\"></wsse:PolicyReference> </wst:RequestSecurityToken>",
		" <wst:RequestSecurityToken Id=\"RST2\"> <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType> <wsp:AppliesTo> <wsa:EndpointReference> <wsa:Address>messenger.msn.com</wsa:Address> </wsa:EndpointReference> </wsp:AppliesTo> <wsse:PolicyReference URI=\"?id=507\"></wsse:PolicyReference> </wst:RequestSecurityToken>",
		" <wst:RequestSecurityToken Id=\"RST3\"> <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType> <wsp:AppliesTo> <wsa:EndpointReference> <wsa:Address>contacts.msn.com</wsa:Address> </wsa:EndpointReference> </wsp:AppliesTo> <wsse:PolicyReference URI=\"MBI\"></wsse:PolicyReference> </wst:RequestSecurityToken>",
		" <wst:RequestSecurityToken Id=\"RST4\"> <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType> <wsp:AppliesTo> <wsa:EndpointReference> <wsa:Address>messengersecure.live.com</wsa:Address> </wsa:EndpointReference> </wsp:AppliesTo> <wsse:PolicyReference URI=\"MBI_SSL\"></wsse:PolicyReference> </wst:RequestSecurityToken>",
		" <wst:RequestSecurityToken Id=\"RST5\"> <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType> <wsp:AppliesTo> <wsa:EndpointReference> <wsa:Address>storage.msn.com</wsa:Address> </wsa:EndpointReference> </wsp:AppliesTo> <wsse:PolicyReference URI=\"MBI\"></wsse:PolicyReference> </wst:RequestSecurityToken>"};

	public String fetchSecurityTokens(String user, String pass) {
		StringBuffer collection = null;
		StringBuffer responses = new StringBuffer();
		String url = "";
		// Accounts whose name ends with this suffix go to a separate login endpoint; all others
		// use the default one.
		if (user.endsWith("@msn.com")) {
			url = "https://msnia.login.live.com/RST.srf";
		}
		else {
			url = "https://login.live.com/RST.srf";
		}
		for (int i = 0; i < tokenRequests.length; i++) {
			StringBuffer allRequest;
			String password = pass;
			byte[] response;
			allRequest = new StringBuffer();
			// Only the first 16 characters of the password are sent.
			if (password.length() > 16) {
				password = password.substring(0, 16);
			}
			// A literal ]]> would end the CDATA section early, so it is split across two sections:
			// a]]>b becomes a]]]]><![CDATA[>b, which an XML parser reads back as a]]>b.
			if (password.indexOf("]]>") >= 0) {
				password = TextUtil.replaceAll(password, "]]>", "]]]]><![CDATA[>");
			}
			allRequest.append(
"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
"xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2003/06/secext\" " +
"  xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2002/12/policy\" " +
"  xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/03/addressing\" " +
"  xmlns:wst=\"http://schemas.xmlsoap.org/ws/2004/04/trust\">" +
"    <Header> <ps:AuthInfo xmlns:ps=\"http://schemas.microsoft.com/Passport/SoapServices/PPCRL\" Id=\"PPAuthInfo\"> " +
"    <ps:HostingApp>{HOSTING-APP-GUID}</ps:HostingApp> " +
"    <ps:BinaryVersion>4</ps:BinaryVersion> " +
"    <ps:UIVersion>1</ps:UIVersion> " +
"    <ps:Cookies></ps:Cookies> " +
"    <ps:RequestParams>AQAAAAIAAABsYwQAAAAxMDMz</ps:RequestParams> " +
"</ps:AuthInfo> " +
"<wsse:Security> "+
"    <wsse:UsernameToken Id=\"user\"> "+
//the user name is inserted without escaping
" <wsse:Username><![CDATA["+user+"]]></wsse:Username>"+
"  <wsse:Password><![CDATA["+password+"]]></wsse:Password>"+
"     </wsse:UsernameToken>"+
" </wsse:Security>"+
"    </Header>"+
"    <Body>"+
" <ps:RequestMultipleSecurityTokens xmlns:ps=\"http://schemas.microsoft.com/Passport/SoapServices/PPCRL\" Id=\"RSTS\">");
			// Each envelope carries exactly one token request, so each call makes six separate
			// posts.
			allRequest.append( tokenRequests[i]);
			allRequest.append( " </ps:RequestMultipleSecurityTokens>");
			allRequest.append(" </Body></Envelope>");
			response = HttpUtil.postBytes( url, allRequest.toString());
			// The first reply is the base document; without its closing collection tag there is
			// nowhere to insert the others, so the whole call gives up.
			if (i == 0) {
				String responseString;
				if (response == null)	{ 
					return null;
				}
				responseString = new String(response);
				// test if complete
				if (responseString.indexOf("</wst:RequestSecurityTokenResponseCollection>") < 0) {
					return null;
				}
				collection = new StringBuffer(responseString);
			} else{
				// Later failures are skipped: a null reply, or one lacking either tag, adds
				// nothing and the loop goes on.
				if (response != null) {
					String s = new String(response);
					int start = s.indexOf("<wst:RequestSecurityTokenResponse>");
					String endTag = "</wst:RequestSecurityTokenResponse>";
					int end = s.indexOf( endTag);
					if (start >= 0 && end >= 0) {
						
						// Only the first token response of each reply is kept. Its Compact0 marker
						// is renamed after the request index, so the reply to request 3 carries
						// Compact3 and the merged ids differ.
						responses.append(
								TextUtil.replaceAll( s.substring(start,end+endTag.length()), "Compact0", "Compact"+i));
					}
				}
			}
		}
		String s = collection.toString();
		// The tag was found at request 0, so col is never negative here and the gathered responses
		// land just before it.
		int col = s.indexOf("</wst:RequestSecurityTokenResponseCollection>");
		collection.insert(col, responses);	
		return collection.toString();
	}
}
