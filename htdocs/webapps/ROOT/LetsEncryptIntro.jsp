<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Let's Encrypt certificate request page (LetsEncryptHandler): the current certificate and the challenge in progress --%>
<html>
<head><title>Let's Encrypt</title></head>
<body>
<h1>Let's Encrypt certificate</h1>
<p>Host name: ${hostName}</p>
<p>Challenge type: ${challengeType}</p>
<p>Certificate expires: ${expDate}</p>
</body>
</html>
