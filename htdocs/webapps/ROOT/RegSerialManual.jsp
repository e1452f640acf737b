<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<jsp:include page="/Header.jsp"/>
<div class="body">
<p class="error">${errorMsg}</p>
<form method="post" action="enterserialnumber.page">
<p>Company <input name="company" value="${company}"></p>
<p>Registration code <input name="regCode" value="${regCode}"></p>
<p>Previous date: ${prevDate}</p>
<p><input type="submit" value="Apply"></p>
</form>
</div>
<jsp:include page="/Footer.jsp"/>
