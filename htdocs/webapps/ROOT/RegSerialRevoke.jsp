<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<jsp:include page="/Header.jsp"/>
<div class="body">
<p class="error">${errorMsg}</p>
<p>The serial number was revoked. Registration code: ${regCode}</p>
<p><a href="enterserialnumber.page">Enter a serial number</a></p>
</div>
<jsp:include page="/Footer.jsp"/>
