<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
</div>
<div class="footer"></div>
</body>
</html>
