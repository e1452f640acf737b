<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${empty pageTitle ? 'Velronia' : pageTitle}</title>
</head>
<body>
<div class="header"><a href="app">Home</a></div>
<div class="content">
