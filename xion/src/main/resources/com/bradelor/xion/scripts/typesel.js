// The type and room selectors of the home page (controls.wm): a new choice is shown at once.
function typeSel(sel) {
	sel.form.submit();
}
