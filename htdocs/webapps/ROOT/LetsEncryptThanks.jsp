<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by LetsEncryptHandler once a certificate request was handed to the certificate authority --%>
<html>
<head><title>Let's Encrypt</title></head>
<body>
<h1>Certificate requested</h1>
<p>Staging server: ${staging}</p>
</body>
</html>
