<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<jsp:include page="/Header.jsp"/>
<div class="body">${htmlContent}</div>
<jsp:include page="/Footer.jsp"/>
