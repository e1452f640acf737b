<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<jsp:include page="/Header.jsp"/>
<div class="body">
<p class="error">${errorMsg}</p>
<form method="post" action="register.page">
<p>Company <input name="company" value="${company}"></p>
<p>Key <input name="key" value="${key}"></p>
<p><input type="submit" value="Register"></p>
</form>
</div>
<jsp:include page="/Footer.jsp"/>
